package ir.dorravo.storage

import kotlin.reflect.KProperty

/**
 * Lets a stored value be declared with `by`, so reads and writes go through the storage.
 */
interface PreferenceDelegate<T> {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T
    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T)
}

/**
 * A list whose changes are written back; markDirty flags it as needing a write.
 */
interface PersistedList<T> : MutableList<T> {
    fun markDirty()

    // saves changes made to an element in place, which the list cannot see
    fun save() = markDirty()
}

interface PersistedMap<T> : MutableMap<String, T>

/**
 * A fun interface, so a lambda can be passed as the policy.
 */
fun interface ExpiryPolicy {
    fun duration(): Long
}

/**
 * Marks the map for a rewrite when some entries have expired, so the next flush prunes them.
 */
class ExpiryCheck(private val storage: PreferenceStorage, private val map: PreferenceStorage.StoredMap<*>) : () -> Unit {
    /**
     * This only marks the map; the expired entries are dropped when the map is next written.
     */
    override fun invoke() {
        if (map.hasExpiredEntries()) map.markDirty()
    }
}
