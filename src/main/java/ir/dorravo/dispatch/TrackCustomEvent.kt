/*
 * Validates custom-event attributes and, when they fit the config limits, queues a WHENEVER
 * CustomEvent with a random 12-character key, the current session identifiers and server time.
 */
package ir.dorravo.dispatch

import android.util.Log
import ir.dorravo.messaging.CustomEvent
import ir.dorravo.messaging.EventType
import ir.dorravo.messaging.SendPriority
import ir.dorravo.storage.RandomIdGenerator
import ir.dorravo.storage.log.Logs

internal class TrackCustomEvent(
    val tracker: EventTracker,
    val attributes: Map<String, String>?,
    val slug: String
) : () -> Unit {
    override fun invoke() {
        track()
    }

    fun track() {
        // A null attribute map is checked and sent as empty; metrics are always empty here.
        if (EventTracker.validateAttributes(tracker, attributes ?: emptyMap())) {
            Logs.info("Event", "New custom event received", Pair("Slug", slug), Pair("Attributes", attributes))
            // Session id and number are read when the event is built.
            tracker.postOffice.newEvent(
                CustomEvent(
                    type = EventType.CUSTOM_EVENT,
                    key = RandomIdGenerator.randomString(12),
                    sessionId = tracker.sessionIdProvider.sessionId,
                    sessionNumber = tracker.sessionIdProvider.sessionNumber,
                    time = tracker.timeProvider.getCurrentServerTime(),
                    priority = SendPriority.WHENEVER,
                    slug = slug,
                    attributes = attributes ?: emptyMap(),
                    metrics = emptyMap()
                )
            )
        } else {
            // An event over the limits is dropped, not trimmed, and its slug is written to the SDK
            // log and logcat.
            Logs.warn("Event", "Event attributes exceed the limits. The event will be ignored", "EventName" to slug)
            Log.w("Metrix", "Event attributes exceed the Metrix limits. The event will be ignored. Event slug: $slug")
        }
    }
}
