/*
 * Ensures a parcel carries stamps before it is sent. A parcel that is already a StampedParcel
 * passes through unchanged; any other parcel is joined with fresh stamps from ParcelStamper
 * through StampingMapper.
 */
package ir.dorravo.dispatch

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function
import ir.dorravo.messaging.Parcel

internal class StampedParcelMapper(private val sender: EventDispatcher) : Function<Parcel, Single<StampedParcel>> {
    override fun apply(parcel: Parcel): Single<StampedParcel> {
        val parcelStamper = sender.parcelStamper
        if (parcel is StampedParcel) {
            return Single.just(parcel)
        }
        return parcelStamper.createStamps()
            .map(StampingMapper(parcel))
    }
}
