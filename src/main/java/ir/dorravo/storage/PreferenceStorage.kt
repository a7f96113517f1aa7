/*
 * Wraps SharedPreferences in a write-behind buffer. Scalar setters record values in pendingValues
 * and signal saveRelay. After 500 ms with no further signal, saveAll runs on the CPU scheduler and
 * applies everything in one edit. That edit holds every registered EditorWriter's serialized list
 * or map, then the pending values, then the removals. Reads check removedKeys, then pendingValues,
 * and only then the stored value, so unsaved changes are visible at once. Lists and maps are
 * stored as Moshi JSON strings and kept in writers, one instance per key. Maps may also store a
 * per-entry deadline map under the key plus "_expire".
 */
package ir.dorravo.storage

import android.content.SharedPreferences
import com.jakewharton.rxrelay3.PublishRelay
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types
import ir.dorravo.storage.log.Logs
import ir.dorravo.support.MoshiProvider
import ir.dorravo.support.SchedulerProvider
import ir.dorravo.support.keepDoing
import ir.dorravo.support.runOnCpu
import java.util.concurrent.TimeUnit
import kotlin.reflect.KProperty

class PreferenceStorage(
    private val moshi: MoshiProvider,
    private val sharedPreferences: SharedPreferences
) {
    /**
     * One writer per preference key. A later getList or getMap call with the same key returns the
     * instance built first, created with the valueType given at that time.
     */
    private val writers = mutableMapOf<String, EditorWriter>()

    /**
     * Serialized so markDirty and putValue can signal from any thread. The Boolean carries no
     * meaning; only the arrival of an event matters.
     */
    private val saveRelay = PublishRelay.create<Boolean>().toSerialized()
    /**
     * Shared by all StoredMaps for their deadline maps. Long is passed as its boxed class because
     * a parameterized type cannot hold a primitive.
     */
    private val expiryAdapter by lazy {
        moshi.adapter<MutableMap<String, Long>>(
            Types.newParameterizedType(MutableMap::class.java, String::class.java, Long::class.javaObjectType)
        )
    }

    // just batch all changes in short periods and then commit them to preferences in one batch
    private val pendingValues = mutableMapOf<String, Any>()
    /**
     * Keys to delete on the next flush. While a key is here, reads return the caller's default,
     * and putValue takes the key back out.
     */
    private val removedKeys = mutableSetOf<String>()

    init {
        // Each signal restarts the 500 ms timer. For example, writes at 0, 300 and 700 ms produce
        // a single saveAll at about 1200 ms.
        saveRelay.debounce(500, TimeUnit.MILLISECONDS, SchedulerProvider.cpuScheduler).observeOn(SchedulerProvider.cpuScheduler).keepDoing {
            saveAll()
        }
    }

    // easy preference accessors
    fun createBoolean(key: String, default: Boolean): PreferenceDelegate<Boolean> = BooleanPreference(key, default)
    fun createString(key: String, default: String): PreferenceDelegate<String> = StringPreference(key, default)
    fun createInt(key: String, default: Int): PreferenceDelegate<Int> = IntPreference(key, default)
    fun <T> createObject(key: String, default: T, objectClass: Class<T>): PreferenceDelegate<T> =
        ObjectPreference(key, default, null, objectClass)

    // reads a boolean, preferring a pending change over the stored value
    fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        if (key in removedKeys) defaultValue
        else pendingValues[key] as? Boolean
            ?: sharedPreferences.getBoolean(key, defaultValue)

    // flush all changes - lets every writer write its data, then commits it with the pending values in one edit
    @Synchronized
    private fun saveAll() {
        val editor = sharedPreferences.edit()

        // Writers whose dirty flag is false add nothing, so the cost grows with changed
        // collections, not registered ones.
        for (w in writers.values) {
            w.writeTo(editor)
        }

        for ((k, v) in pendingValues) {
            // Only these five types are written; a pending value of any other type is skipped and
            // dropped by the clear below.
            when (v) {
                is String -> editor.putString(k, v)
                is Int -> editor.putInt(k, v)
                is Long -> editor.putLong(k, v)
                is Boolean -> editor.putBoolean(k, v)
                is Float -> editor.putFloat(k, v)
            }
        }

        for (k in removedKeys) {
            editor.remove(k)
        }
        // apply updates the in-memory preferences immediately and writes to disk in the
        // background. Clearing the pending state afterwards therefore leaves reads returning the
        // same values.
        editor.apply()

        pendingValues.clear()
        removedKeys.clear()
    }

    // put a value in cache and prepare for flush to preferences; setters may run on any thread,
    // so this waits for a save under way to finish
    @Synchronized
    private fun putValue(key: String, value: Any) {
        // A later put for the same key overwrites the earlier one, so only the last value before a
        // flush is written.
        pendingValues[key] = value
        removedKeys.remove(key)
        saveRelay.accept(true)
    }

    /**
     * Returns an empty mutable map when the key is absent, the JSON is null, or parsing throws.
     * toMutableMap copies the result so callers can always change it.
     */
    private fun <V> loadMap(key: String, adapter: JsonAdapter<MutableMap<String, V>>): MutableMap<String, V> {
        val str = sharedPreferences.getString(key, null) ?: return mutableMapOf()
        return try {
            adapter.fromJson(str)?.toMutableMap() ?: mutableMapOf()
        } catch (e: Exception) {
            Logs.error("Utils", e)
            mutableMapOf()
        }
    }

    /**
     * The cast trusts that the key was first registered as a list.
     */
    fun <T> getList(preferenceKey: String, valueType: Class<T>): PersistedList<T> {
        return if (writers.containsKey(preferenceKey)) {
            writers[preferenceKey] as PersistedList<T>
        } else {
            StoredList(preferenceKey, valueType).also {
                writers[preferenceKey] = it
            }
        }
    }

    /**
     * The expiry policy only applies when the map is first created for this key; on later calls it
     * is ignored.
     */
    fun <T> getMap(preferenceKey: String, valueType: Class<T>, expiryPolicy: ExpiryPolicy? = null): PersistedMap<T> {
        val storedMap = if (writers.containsKey(preferenceKey)) {
            writers[preferenceKey] as StoredMap<T>
        } else {
            StoredMap(preferenceKey, valueType, expiryPolicy).also {
                writers[preferenceKey] = it
            }
        }

        // Runs on every call, including cached ones, so each lookup schedules an ExpiryCheck for
        // this map.
        runOnCpu(ExpiryCheck(this, storedMap))

        return storedMap
    }

    /**
     * Called only from saveAll while its lock is held, before apply; implementations add their own
     * changes to the shared editor.
     */
    interface EditorWriter {
        fun writeTo(editor: SharedPreferences.Editor)
    }

    // delegates
    inner class BooleanPreference(private val key: String, private val defaultValue: Boolean) :
        PreferenceDelegate<Boolean> {
        override operator fun getValue(thisRef: Any?, property: KProperty<*>): Boolean = read()

        override operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
            store(value)
        }

        fun store(value: Boolean) = putValue(key, value)
        fun read(): Boolean = getBoolean(key, defaultValue)
    }

    inner class StringPreference(private val key: String, private val defaultValue: String) :
        PreferenceDelegate<String> {
        override operator fun getValue(thisRef: Any?, property: KProperty<*>): String = read()

        override operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
            store(value)
        }

        fun store(value: String) = putValue(key, value)

        /**
         * getString's return type is nullable, so the last elvis keeps the result non-null.
         */
        fun read(): String {
            if (key in removedKeys) return defaultValue
            return pendingValues[key] as? String
                ?: sharedPreferences.getString(key, defaultValue)
                ?: defaultValue
        }
    }

    inner class IntPreference(private val key: String, private val defaultValue: Int) :
        PreferenceDelegate<Int> {
        override operator fun getValue(thisRef: Any?, property: KProperty<*>): Int = read()

        override operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) {
            store(value)
        }

        fun store(value: Int) = putValue(key, value)

        fun read(): Int {
            return if (key in removedKeys) defaultValue
            else pendingValues[key] as? Int
                ?: sharedPreferences.getInt(key, defaultValue)
        }
    }

    /**
     * Values are stored as JSON strings through putValue. createObject passes no adapter, so one
     * is built from valueType on each store or read.
     */
    inner class ObjectPreference<T>(
        private val key: String, private val defaultValue: T,
        private val adapter: JsonAdapter<T>? = null,
        private val valueType: Class<T>?
    ) : PreferenceDelegate<T> {
        override operator fun getValue(thisRef: Any?, property: KProperty<*>): T = read()

        override operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            store(value)
        }

        fun store(value: T) {
            try {
                // With neither an adapter nor a valueType, store returns without writing anything.
                val adapter = adapter ?: moshi.adapter<T>(valueType ?: return)
                putValue(key, adapter.toJson(value))
            } catch (e: Exception) {
                Logs.error("Utils", e)
            }
        }

        fun read(): T {
            return try {
                // A pending JSON string takes priority over the stored one. If neither exists, the
                // default is returned without building an adapter.
                val str = (pendingValues[key] as? String) ?: sharedPreferences.getString(key, null) ?: return defaultValue
                // Leniency is applied only to an adapter built here, not to one passed in.
                val a = adapter ?: moshi.adapter<T>(valueType ?: return defaultValue).lenient()
                a.fromJson(str) ?: defaultValue
            } catch (e: Exception) {
                Logs.error("Utils", e)
                defaultValue
            }
        }
    }

    /**
     * A MutableList view over a JSON array in preferences. It is loaded on first access, and each
     * mutation method sets dirty and signals a save.
     */
    inner class StoredList<T>(private val preferenceKey: String, private val valueType: Class<T>) :
        PersistedList<T>, EditorWriter {

        private val listAdapterLazy by lazy {
            moshi.adapter<List<T>>(
                Types.newParameterizedType(List::class.java, valueType)
            )
        }

        /**
         * Parsed once; if the stored JSON is malformed, the error is logged and the list starts
         * empty.
         */
        private val listLazy: MutableList<T> by lazy {
            val str = sharedPreferences.getString(preferenceKey, null)
            if (str != null) try {
                listAdapterLazy.fromJson(str)?.toMutableList() ?: mutableListOf()
            } catch (e: Exception) {
                Logs.error("Utils", e)
                mutableListOf()
            } else mutableListOf()
        }

        /**
         * Set by markDirty and reset in writeTo, so only changed lists are reserialized.
         */
        internal var dirty = false

        fun getList(): MutableList<T> = listLazy

        override fun get(index: Int): T = getList()[index]

        override fun set(index: Int, element: T): T {
            return getList().set(index, element).also {
                markDirty()
            }
        }

        override fun add(element: T): Boolean {
            return getList().add(element).also {
                markDirty()
            }
        }

        override fun add(index: Int, element: T) {
            getList().add(index, element)
            markDirty()
        }

        override fun addAll(elements: Collection<T>): Boolean {
            return getList().addAll(elements).also {
                markDirty()
            }
        }

        override fun addAll(index: Int, elements: Collection<T>): Boolean {
            return getList().addAll(index, elements).also {
                markDirty()
            }
        }

        override fun remove(element: T): Boolean {
            // Marks dirty whatever the result, so a call that removes nothing still triggers a
            // save.
            return getList().remove(element).also {
                markDirty()
            }
        }

        override fun removeAll(elements: Collection<T>): Boolean {
            return getList().removeAll(elements).also {
                markDirty()
            }
        }

        override fun retainAll(elements: Collection<T>): Boolean {
            return getList().retainAll(elements).also {
                markDirty()
            }
        }

        override fun removeAt(index: Int): T {
            return getList().removeAt(index).also {
                markDirty()
            }
        }

        override fun clear() {
            getList().clear()
            markDirty()
        }

        override fun contains(element: T): Boolean = getList().contains(element)

        override fun containsAll(elements: Collection<T>): Boolean = getList().containsAll(elements)

        override fun indexOf(element: T): Int = getList().indexOf(element)

        override fun lastIndexOf(element: T): Int = getList().lastIndexOf(element)

        override fun isEmpty(): Boolean = getList().isEmpty()

        override fun iterator(): MutableIterator<T> = getList().iterator()

        override fun listIterator(): MutableListIterator<T> = getList().listIterator()

        override fun listIterator(index: Int): MutableListIterator<T> = getList().listIterator(index)

        override fun subList(fromIndex: Int, toIndex: Int): MutableList<T> = getList().subList(fromIndex, toIndex)

        override fun toString(): String = getList().toString()

        override val size: Int
            get() = getList().size


        override fun markDirty() {
            dirty = true
            saveRelay.accept(true)
        }

        /**
         * Skips clean lists so an unchanged key is not rewritten.
         */
        override fun writeTo(editor: SharedPreferences.Editor) {
            if (!dirty) return

            // Serializes a copy made with toList, so the JSON reflects the list at this moment.
            editor.putString(preferenceKey, listAdapterLazy.toJson(getList().toList()))
            dirty = false
        }
    }

    /**
     * A MutableMap view over a JSON object, optionally with a parallel map of deadlines in epoch
     * milliseconds. Expired entries remain readable until the next writeTo removes them.
     */
    inner class StoredMap<T>(
        private val preferenceKey: String,
        private val valueType: Class<T>,
        private val expiryPolicy: ExpiryPolicy?
    ) :
        PersistedMap<T>, EditorWriter {

        private val valueAdapterLazy by lazy {
            moshi.adapter<MutableMap<String, T>>(
                Types.newParameterizedType(MutableMap::class.java, String::class.java, valueType)
            )
        }

        private val valuesLazy by lazy {
            loadMap(preferenceKey, valueAdapterLazy)
        }

        /**
         * Maps each value key to its deadline. Keys without a deadline never expire.
         */
        private val expiresLazy by lazy {
            loadMap(preferenceKey + "_expire", expiryAdapter)
        }

        internal var dirty = false

        fun getValues() = valuesLazy
        fun getExpires() = expiresLazy

        fun markDirty() {
            dirty = true
            saveRelay.accept(true)
        }

        /**
         * Without an expiry policy, this returns false even if stored deadlines have passed. A
         * deadline equal to now counts as expired: for example, a deadline of 1000 with now at
         * 1000 gives true.
         */
        fun hasExpiredEntries(): Boolean {
            val expiryPolicy = expiryPolicy ?: return false
            val now = System.currentTimeMillis()
            val res = getExpires().values.any {
                now >= it
            }
            // Sets dirty so the next writeTo prunes expired entries; it does not signal saveRelay
            // itself.
            dirty = dirty || res
            return res
        }

        override val entries: MutableSet<MutableMap.MutableEntry<String, T>>
            get() = getValues().entries

        override val keys: MutableSet<String>
            get() = getValues().keys

        override val values: MutableCollection<T>
            get() = getValues().values

        override val size: Int
            get() = getValues().size

        override fun isEmpty(): Boolean = getValues().isEmpty()

        override fun containsKey(key: String): Boolean = getValues().containsKey(key)

        override fun containsValue(value: T): Boolean = getValues().containsValue(value)

        override fun get(key: String): T? = getValues()[key]

        override fun put(key: String, value: T): T? {
            return getValues().put(key, value).also {
                if (expiryPolicy != null) {
                    // Putting a key again resets its deadline. For example, now 10_000 and
                    // duration 5_000 give a deadline of 15_000.
                    getExpires()[key] = System.currentTimeMillis() + expiryPolicy.duration()
                }
                markDirty()
            }
        }

        override fun putAll(from: Map<out String, T>) {
            getValues().putAll(from)
            // All keys in one putAll share a single now, so they receive identical deadlines.
            val now = System.currentTimeMillis()
            if (expiryPolicy != null) {
                for (key in from.keys) {
                    getExpires()[key] = expiryPolicy.duration() + now
                }
            }
            markDirty()
        }

        override fun remove(key: String): T? {
            return getValues().remove(key).also {
                // Drops the deadline along with the value so the two maps stay aligned.
                getExpires().remove(key)
                markDirty()
            }
        }

        override fun clear() {
            getValues().clear()
            getExpires().clear()
            markDirty()
        }

        override fun toString(): String = getValues().entries.toString()

        /**
         * Removes entries whose deadline has passed from both maps before serializing. Expired
         * entries therefore vanish from memory and storage together at flush time.
         */
        override fun writeTo(editor: SharedPreferences.Editor) {
            if (!dirty) return

            val now = System.currentTimeMillis()

            getExpires().filterValues {
                now >= it
            }.keys.forEach { key ->
                getExpires().remove(key)
                getValues().remove(key)
            }
            editor.putString(preferenceKey, valueAdapterLazy.toJson(getValues()))
            // Both maps go into the same editor, so the values and their deadlines are committed
            // by one apply.
            editor.putString(preferenceKey + "_expire", expiryAdapter.toJson(getExpires()))
            dirty = false
        }
    }
}
