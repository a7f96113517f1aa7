package ir.dorravo

import ir.dorravo.storage.PreferenceStorage
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject

/**
 * The SDK's own settings set through [Metrix]: user attributes, tracker token and store, all
 * persisted; and an in-memory cache of device lookups.
 */
class SdkPreferences @Inject constructor(storage: PreferenceStorage) {

    /**
     * A persisted map under "user_attributes"; its values are strings.
     */
    private val userAttributes = storage.getMap("user_attributes", String::class.java)

    /** A copy of the stored attributes, so the stamp can be written while they change. */
    val userGlobalAttributes: Map<String, Any?>
        get() = userAttributes.toMap()

    /**
     * Empty until set, then kept across restarts; store below works the same way.
     */
    var trackerToken by storage.createString("tracker_token", "")

    var store by storage.createString("store", "")

    // Keyed by the lookup's class, so each lookup (class or lambda) is one entry.
    private val cache = ConcurrentHashMap<Class<*>, Any>()

    /** Adds the attributes to those already set; a key set again takes the new value. */
    fun setUserAttributes(attributes: Map<String, String>) {
        // Keys not named here keep their values; nothing here removes a key, so one can only be
        // overwritten.
        userAttributes.putAll(attributes)
    }

    /**
     * Computes [fn] the first time and reuses its value after that, for the life of the process.
     * A null result is not kept, so it is tried again next time.
     */
    fun lookup(fn: () -> Any?): Any? =
        cache[fn.javaClass] ?: fn()?.also { cache[fn.javaClass] = it }
}
