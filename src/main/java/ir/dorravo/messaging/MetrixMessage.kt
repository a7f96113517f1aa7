package ir.dorravo.messaging

/**
 * The kinds of message a [SystemEvent] carries.
 */
enum class MetrixMessage {
    /**
     * Moshi writes the constant's name as a system parcel event's name, so renaming one changes
     * what is sent.
     */
    FCM_TOKEN,
    DEEPLINK_RE_ATTRIBUTION
}
