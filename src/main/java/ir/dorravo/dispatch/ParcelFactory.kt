/*
 * Wraps parcel events in a new Parcel with a random 16-character id, so each call gets its own id.
 */
package ir.dorravo.dispatch

import io.reactivex.rxjava3.functions.Function
import ir.dorravo.messaging.Parcel
import ir.dorravo.storage.RandomIdGenerator

internal object ParcelFactory : Function<List<ParcelEvent>, Parcel> {
    override fun apply(events: List<ParcelEvent>): Parcel {
        return Parcel(RandomIdGenerator.randomString(16), events)
    }
}
