package ir.dorravo.messaging

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import ir.dorravo.dispatch.ParcelEvent
import java.lang.reflect.Type

/**
 * The events sent in one request.
 */
open class Parcel(val id: String, val events: List<ParcelEvent>) {

    /**
     * Writes the parcel's fields into the object [Adapter] has opened; each event is written by
     * the adapter of its own class.
     */
    open fun toJson(moshi: Moshi, writer: JsonWriter) {
        // No beginObject here: Adapter opens and closes the object, so an override can write more
        // fields beside these.
        writer.name("id").value(id)
        writer.name("events")
        writer.beginArray()
        // The adapter is looked up by the event's runtime class, so the subclass's fields are
        // written, not just ParcelEvent's.
        events.forEach { moshi.adapter<ParcelEvent>(it.javaClass as Type).toJson(writer, it) }
        writer.endArray()
    }

    /**
     * Parcels are only sent, never read back.
     */
    class Adapter(private val moshi: Moshi) : JsonAdapter<Parcel>() {
        override fun fromJson(reader: JsonReader): Parcel = throw UnsupportedOperationException("Parcels are not read")

        /**
         * A null parcel is written as a JSON null instead of an object.
         */
        override fun toJson(writer: JsonWriter, value: Parcel?) {
            if (value == null) {
                writer.nullValue()
                return
            }
            writer.beginObject()
            value.toJson(moshi, writer)
            writer.endObject()
        }
    }
}
