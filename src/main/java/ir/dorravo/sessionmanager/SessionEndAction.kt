package ir.dorravo.sessionmanager

import io.reactivex.rxjava3.functions.Action
import ir.dorravo.storage.RandomIdGenerator

/**
 *  Clears the session flow, moves to a new session id and number and stores the end time of the session.
 */
internal class SessionEndAction(
    private val sessionFlow: SessionFlow
) : Action {
    override fun run() {
        sessionFlow.apply {
            // The flow is emptied first, so the next resume sees an empty list and starts a new
            // session.
            activities.clear()
            sessionIdProvider.apply {
                sessionId = RandomIdGenerator.randomString(16)
                // The id is regenerated and the number is advanced together, so each session gets
                // a fresh pair.
                sessionNumber += 1
            }
            appLifecycleListener.recentActivities.clear()
            // The end time is the last pause time adjusted by the server offset.
            lastSessionHolder.lastSessionEndTime =
                timeProvider.applyServerOffset(activityPauseTime)
        }
    }
}
