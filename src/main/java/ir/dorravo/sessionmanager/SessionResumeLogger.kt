package ir.dorravo.sessionmanager

import io.reactivex.rxjava3.functions.Action
import ir.dorravo.storage.log.Logs

/**
 *  This action logs after SessionFlow object being updated after new activity's session being resumed.
 */
internal class SessionResumeLogger(
    private val owner: SessionManager
) : Action {
    /**
     * Calls last(), which throws if the flow is empty when this runs.
     */
    override fun run() {
        Logs.info(
            "Session", "SessionFlow was updated due to activity resume",
            "Session Id" to owner.sessionFlow.sessionIdProvider.sessionId,
            "Session Number" to owner.sessionFlow.sessionIdProvider.sessionNumber,
            "Last Activity" to owner.sessionFlow.activities.last()
        )
    }
}
