package ir.dorravo.messaging

/**
 * How soon an event's arrival triggers a send.
 */
enum class SendPriority {
    /**
     * IMMEDIATE asks for a send as soon as the event arrives.
     */
    IMMEDIATE,
    WHENEVER
}
