/*
 * On a successful send response, passes the parcel's events and the response to the dispatcher's
 * onParcelSent.
 */
package ir.dorravo.dispatch

import io.reactivex.rxjava3.functions.Consumer
import ir.dorravo.network.ResponseModel

internal class SendParcelConsumer(val postOffice: EventDispatcher, val parcel: StampedParcel) :
    Consumer<ResponseModel> {
    override fun accept(response: ResponseModel) {
        postOffice.onParcelSent(parcel.events, response)
    }
}
