package ir.dorravo.messaging.stamp

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * A block of data that goes with each parcel, under its type's name.
 */
abstract class ParcelStamp {
    abstract val stampType: ParcelStampType

    /**
     * Writes the stamp's fields into an object the caller has opened.
     */
    abstract fun write(moshi: Moshi, writer: JsonWriter)

    /**
     * Always goes through the adapter, so a stamp is written the same way wherever it is used.
     */
    fun toJson(jsonAdapter: JsonAdapter<ParcelStamp>, writer: JsonWriter) = jsonAdapter.toJson(writer, this)

    /**
     * Holds the [jsonAdapter] that writes any stamp's fields through [write].
     */
    class Adapter(moshi: Moshi) {
        val jsonAdapter = object : JsonAdapter<ParcelStamp>() {
            override fun fromJson(reader: JsonReader): ParcelStamp = throw UnsupportedOperationException("Stamps are not read")

            override fun toJson(writer: JsonWriter, value: ParcelStamp?) {
                // A null stamp writes nothing, not a JSON null, because the caller owns the object
                // around it.
                value?.write(moshi, writer)
            }
        }
    }
}
