package ir.dorravo.dispatch

import io.reactivex.rxjava3.functions.Consumer
import ir.dorravo.storage.log.Logs

/**
 * Outside a worker run ([inWorker] false) a failure schedules [ScheduleEventsSender]; in a run, the worker's retry does.
 */
internal class ParcelSendErrorConsumer(val postOffice: EventDispatcher, val parcel: StampedParcel, val inWorker: Boolean) :
    Consumer<Throwable> {
    override fun accept(error: Throwable) {
        Logs.error("Event", "Parcel sending failed, scheduling a retry", error,
            "Event Count" to parcel.events.size, "Cause" to error.localizedMessage)
        if (!inWorker) ScheduleEventsSender(postOffice).invoke()
    }
}
