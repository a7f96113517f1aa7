package ir.dorravo.dispatch

import io.reactivex.rxjava3.functions.Consumer
import ir.dorravo.storage.logging.Logs

class ParcelSendErrorConsumer(val postOffice: EventDispatcher, val parcel: StampedParcel) :
    Consumer<Any> {
    override fun accept(error: Any) {
        // The cast throws ClassCastException unless the error is a Throwable; the failure is only
        // logged here.
        error as Throwable
        Logs.logger.error("Event", "Parcel sending failed, scheduling a retry", error,
            "Event Count" to parcel.events.size, "Cause" to error.localizedMessage)
    }
}
