/*
 * Queues a revenue event for the given slug, amount, currency and order id as a WHENEVER Revenue
 * event with a random 12-character key, session identifiers and current server time.
 */
package ir.dorravo.dispatch

import ir.dorravo.messaging.EventType
import ir.dorravo.messaging.Revenue
import ir.dorravo.messaging.RevenueCurrency
import ir.dorravo.messaging.SendPriority
import ir.dorravo.storage.RandomIdGenerator
import ir.dorravo.storage.log.Logs

internal class TrackRevenue(
    val tracker: EventTracker,
    val slug: String,
    val revenue: Double,
    val currency: RevenueCurrency,
    val orderId: String
) : () -> Unit {
    /**
     * Unlike custom events, nothing is validated first: every call logs the input and queues an
     * event, whatever the amount or order id.
     */
    override fun invoke() {
        Logs.info("Event", "New revenue received", Pair("Slug", slug), Pair("Revenue", revenue),
            Pair("Currency", currency), Pair("OrderId", orderId))

        tracker.postOffice.newEvent(
            Revenue(
                type = EventType.REVENUE,
                key = RandomIdGenerator.randomString(12),
                sessionId = tracker.sessionIdProvider.sessionId,
                sessionNumber = tracker.sessionIdProvider.sessionNumber,
                time = tracker.timeProvider.getCurrentServerTime(),
                priority = SendPriority.WHENEVER,
                slug = slug,
                revenue = revenue,
                orderId = orderId,
                currency = currency
            )
        )
    }
}
