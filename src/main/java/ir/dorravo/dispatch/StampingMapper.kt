/*
 * Pairs one parcel with the stamps collected for it, as an Rx map step.
 */
package ir.dorravo.dispatch

import io.reactivex.rxjava3.functions.Function
import ir.dorravo.messaging.Parcel
import ir.dorravo.messaging.stamp.ParcelStamp

internal class StampingMapper(private val parcel: Parcel) : Function<List<ParcelStamp>, StampedParcel> {
    override fun apply(stamps: List<ParcelStamp>): StampedParcel = StampedParcel(parcel, stamps)
}
