/*
 * Adapts EventDispatcher.toParcelEvents to an RxJava Function for the send chain.
 */
package ir.dorravo.dispatch

import io.reactivex.rxjava3.functions.Function

internal class EventListMapper(private val sender: EventDispatcher) : Function<List<MetrixEvent>, List<ParcelEvent>> {
    override fun apply(events: List<MetrixEvent>): List<ParcelEvent> {
        return sender.toParcelEvents(events)
    }
}
