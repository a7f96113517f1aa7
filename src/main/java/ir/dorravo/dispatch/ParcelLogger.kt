/*
 * Logs each stamped parcel before it is posted. The log holds the parcel's JSON from the
 * dispatcher's Parcel adapter, that JSON's length and the parcel id.
 */
package ir.dorravo.dispatch

import ir.dorravo.storage.log.Logs
import io.reactivex.rxjava3.functions.Consumer

internal class ParcelLogger(private val sender: EventDispatcher) : Consumer<StampedParcel> {
    override fun accept(parcel: StampedParcel) {
        val jsonParcel = sender.parcelAdapter.toJson(parcel)
        Logs.info(
            "Event",
            message = "Sending parcel",
            "Parcel" to jsonParcel,
            "Size" to jsonParcel.length,
            "Id" to parcel.id
        )
    }
}
