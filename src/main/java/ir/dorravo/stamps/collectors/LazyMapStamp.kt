package ir.dorravo.stamps.collectors

import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import ir.dorravo.messaging.stamp.ParcelStamp
import ir.dorravo.support.writeMap

/**
 * A parcel stamp whose data is collected as a map only once, on first write.
 */
abstract class LazyMapStamp : ParcelStamp() {

    /**
     * Kotlin's default lazy is synchronized, so collect() runs at most once per instance, even
     * with concurrent writes.
     */
    internal val lazyMap: Lazy<Map<String, Any?>> = lazy { collect() }

    abstract fun collect(): Map<String, Any?>

    override fun write(moshi: Moshi, writer: JsonWriter) {
        // Every write after the first reuses the first map, even if the underlying data has
        // changed since.
        writeMap(moshi, writer, lazyMap.value)
    }
}
