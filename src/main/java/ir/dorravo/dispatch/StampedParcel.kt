/*
 * Serializes a parcel followed by a metaData object holding one nested object per stamp, keyed by
 * its stamp name, so two stamps give metaData with two named entries, written after the parent's
 * fields.
 */
package ir.dorravo.dispatch

import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import ir.dorravo.messaging.Parcel
import ir.dorravo.messaging.stamp.ParcelStamp

class StampedParcel(parcel: Parcel, val stamps: List<ParcelStamp>) :
    Parcel(parcel.id, parcel.events) {

    override fun toJson(moshi: Moshi, writer: JsonWriter) {
        val stampAdapter = ParcelStamp.Adapter(moshi)
        super.toJson(moshi, writer)
        writer.name("metaData")
        writer.beginObject()
        stamps.forEach {
            writer.name(it.stampType.stampName)
            writer.beginObject()
            it.toJson(stampAdapter.jsonAdapter, writer)
            writer.endObject()
        }
        writer.endObject()
    }
}
