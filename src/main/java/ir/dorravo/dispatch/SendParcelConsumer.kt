package ir.dorravo.dispatch

import io.reactivex.rxjava3.functions.Consumer
import ir.dorravo.network.ResponseModel

internal class SendParcelConsumer(val postOffice: EventDispatcher, val parcel: StampedParcel) :
    Consumer<Any> {
    override fun accept(response: Any) {
        // The cast throws ClassCastException unless the response is a ResponseModel.
        postOffice.onParcelSent(parcel.events, response as ResponseModel)
    }
}
