/*
 * Builds session-stop and deeplink re-attribution events and hands each one to the dispatcher's
 * newEvent, giving it a random 12-character key and a server-adjusted time. The session-stop event
 * also carries session identifiers. The companion's validateAttributes is the shared limit check
 * that custom events and user attributes run before anything is sent or stored. It reads the
 * limits from the current config on every call.
 */
package ir.dorravo.dispatch

import ir.dorravo.SdkPreferences
import ir.dorravo.messaging.EventType
import ir.dorravo.messaging.MetrixMessage
import ir.dorravo.messaging.SendPriority
import ir.dorravo.messaging.SessionStopEvent
import ir.dorravo.messaging.SystemEvent
import ir.dorravo.session.SessionActivity
import ir.dorravo.sessionmanager.LastSessionHolder
import ir.dorravo.sessionmanager.SessionIdProvider
import ir.dorravo.storage.RandomIdGenerator
import ir.dorravo.storage.Time
import ir.dorravo.storage.log.Logs
import ir.dorravo.support.MetrixLifecycle
import ir.dorravo.support.MetrixConfig
import ir.dorravo.support.ServerTimeManager
import javax.inject.Inject

internal class EventTracker @Inject constructor(
    val postOffice: EventDispatcher,
    val sessionIdProvider: SessionIdProvider,
    val lifecycle: MetrixLifecycle,
    val timeProvider: ServerTimeManager,
    val metrixConfig: MetrixConfig,
    val userConfiguration: SdkPreferences,
    val lastSessionHolder: LastSessionHolder
) {
    fun trackSessionStop(
        sessionFlow: List<SessionActivity>,
        stopTime: Time
    ) {
        // Duration is the sum of the activity durations, so 3000 and 2000 give 5000. The given
        // stop time is shifted by the server offset instead of reading the current server time,
        // and priority is IMMEDIATE, unlike the other events here.
        postOffice.newEvent(
            SessionStopEvent(
                type = EventType.SESSION_STOP,
                key = RandomIdGenerator.randomString(12),
                sessionId = sessionIdProvider.sessionId,
                sessionNumber = sessionIdProvider.sessionNumber,
                time = timeProvider.applyServerOffset(stopTime),
                priority = SendPriority.IMMEDIATE,
                sessionFlow = sessionFlow.map { it.name },
                duration = sessionFlow.map { it.duration }.sum()
            )
        )
    }

    fun trackDeeplink(deeplinkUrl: String) {
        // An empty URL produces no event and no log.
        if (deeplinkUrl.isNotEmpty()) {
            Logs.info("Attribution", "Deeplink received. Calling for reAttribution")
            postOffice.newEvent(
                SystemEvent(
                    key = RandomIdGenerator.randomString(12),
                    time = timeProvider.getCurrentServerTime(),
                    priority = SendPriority.WHENEVER,
                    messageType = MetrixMessage.DEEPLINK_RE_ATTRIBUTION,
                    metrixParams = mapOf(
                        "metrix_token" to deeplinkUrl,
                        "last_session" to lastSessionHolder.lastSessionEndTime.asString.toString()
                    )
                )
            )
        }
    }

    companion object {
        /**
         * Checks the event attribute for the Metrix limit (maximum number and maximum field length) and returns
         * the result.
         *
         * @param attributes the attribute to be checked
         * @return true if the attribute is valid, false otherwise
         */
        @JvmStatic
        fun validateAttributes(
            tracker: EventTracker,
            attributes: Map<String, String?>
        ): Boolean {
            // The count check runs first, so with a limit of 50 a map of 51 short entries is
            // rejected.
            if (attributes.size > tracker.metrixConfig.config().maxNumberOfAttributesPerEvent) {
                return false
            } else {
                val lengthCheckResult = attributes.map {
                    // Key and value are measured in UTF-8 bytes, not characters, and both must fit
                    // the limit; a null value counts as zero bytes.
                    it.key.toByteArray().size <= tracker.metrixConfig.config().maxKeyValuePairLength &&
                            (it.value?.toByteArray()?.size ?: 0) <= tracker.metrixConfig.config()
                                    .maxKeyValuePairLength
                }
                // all on an empty list is true, so an empty map passes.
                return lengthCheckResult.all { it }
            }
        }
    }
}
