/*
 * The stored event classes, one per kind, each with a key, a time and a send priority. The four
 * session-bound classes also carry the session id and number; SystemEvent carries neither.
 */
package ir.dorravo.messaging

import ir.dorravo.dispatch.MetrixEvent
import ir.dorravo.storage.Time

class SessionStartEvent(
    override val type: EventType,
    override val key: String,
    val sessionId: String,
    val sessionNumber: Int,
    override val time: Time,
    override val priority: SendPriority
) : MetrixEvent()

/**
 * Adds the session's flow list and duration to the fields of a session start.
 */
class SessionStopEvent(
    override val type: EventType,
    override val key: String,
    val sessionId: String,
    val sessionNumber: Int,
    override val time: Time,
    override val priority: SendPriority,
    val sessionFlow: List<String>,
    val duration: Long
) : MetrixEvent()

/**
 * metrics carry numeric values, kept apart from the string attributes.
 */
class CustomEvent(
    override val type: EventType,
    override val key: String,
    val sessionId: String,
    val sessionNumber: Int,
    override val time: Time,
    override val priority: SendPriority,
    val slug: String,
    val attributes: Map<String, String>,
    val metrics: Map<String, Double>
) : MetrixEvent()

/**
 * The currency is one of the RevenueCurrency constants, not free text.
 */
class Revenue(
    override val type: EventType,
    override val key: String,
    val sessionId: String,
    val sessionNumber: Int,
    override val time: Time,
    override val priority: SendPriority,
    val slug: String,
    val revenue: Double,
    val orderId: String,
    val currency: RevenueCurrency
) : MetrixEvent()

/**
 * An event the SDK itself sends, outside any session.
 */
class SystemEvent(
    override val type: EventType = EventType.SYSTEM,
    override val key: String,
    override val time: Time,
    override val priority: SendPriority,
    val messageType: MetrixMessage,
    val metrixParams: Map<String, String>
) : MetrixEvent()
