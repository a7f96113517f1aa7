package ir.dorravo.stamps.collectors

import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import ir.dorravo.messaging.stamp.ParcelStamp
import ir.dorravo.support.writeMap

/**
 * A parcel stamp whose data is collected as a map each time it is written.
 */
abstract class MapParcelStamp : ParcelStamp() {
    /**
     * Called on every write, so each serialization reflects the values current at that moment.
     */
    abstract fun collect(): Map<String, Any?>

    override fun write(moshi: Moshi, writer: JsonWriter) {
        // No caching here, so writing the same stamp twice may produce different maps.
        writeMap(moshi, writer, collect())
    }
}
