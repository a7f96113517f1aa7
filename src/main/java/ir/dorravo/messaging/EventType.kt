/*
 * The kinds of event; SystemEvent defaults to SYSTEM.
 */
package ir.dorravo.messaging

enum class EventType {
    SESSION_START,
    SESSION_STOP,
    CUSTOM_EVENT,
    REVENUE,
    SYSTEM
}
