/*
 * Queues the push token as a WHENEVER system event of type FCM_TOKEN with a random 12-character
 * key; invoke lets it run as a plain function.
 */
package ir.dorravo.dispatch

import ir.dorravo.messaging.MetrixMessage
import ir.dorravo.messaging.SendPriority
import ir.dorravo.messaging.SystemEvent
import ir.dorravo.storage.RandomIdGenerator

internal class SendFcmToken(
    val tracker: EventTracker,
    val token: String?
) : () -> Unit {
    override fun invoke() {
        send()
    }

    fun send() {
        // A null or empty token sends nothing and logs nothing.
        if (!token.isNullOrEmpty()) {
            tracker.postOffice.newEvent(
                SystemEvent(
                    key = RandomIdGenerator.randomString(12),
                    time = tracker.timeProvider.getCurrentServerTime(),
                    priority = SendPriority.WHENEVER,
                    messageType = MetrixMessage.FCM_TOKEN,
                    metrixParams = mapOf("token" to token)
                )
            )
        }
    }
}
