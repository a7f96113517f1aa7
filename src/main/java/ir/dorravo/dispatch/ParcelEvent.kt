package ir.dorravo.dispatch

import ir.dorravo.messaging.EventType
import ir.dorravo.storage.Time

/**
 * An event in the form a parcel sends it; [id] is the stored event's key.
 */
abstract class ParcelEvent {
    abstract val type: EventType
    abstract val id: String
    abstract val time: Time
}
