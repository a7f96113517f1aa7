/*
 * Gives an event's size as the length of its JSON string.
 */
package ir.dorravo.dispatch

internal class EventSizeMapper(private val sender: EventDispatcher) : (MetrixEvent) -> Int {
    override fun invoke(event: MetrixEvent): Int =
        sender.eventAdapter.toJson(event).length
}
