/*
 * Base for queued events; equality and hash use only key, so same-key events match whatever their
 * other fields hold.
 */
package ir.dorravo.dispatch

import ir.dorravo.messaging.EventType
import ir.dorravo.messaging.SendPriority
import ir.dorravo.storage.Time

abstract class MetrixEvent {

    abstract val type: EventType
    abstract val key: String
    abstract val time: Time
    abstract val priority: SendPriority

    override fun equals(other: Any?) = other is MetrixEvent && key == other.key
    override fun hashCode() = key.hashCode()
}
