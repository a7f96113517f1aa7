package ir.dorravo.sessionmanager

import io.reactivex.rxjava3.functions.Consumer
import ir.dorravo.session.SessionException
import ir.dorravo.storage.log.Logs

/**
 *  This action logs when error being thrown while updating SessionFlow object on new activity's session being resumed.
 */
internal class SessionResumeErrorHandler(
    private val owner: SessionManager
) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        Logs.error(
            "Session", "Error trying to update session flow on activity resume", error,
            "Session Id" to owner.sessionFlow.sessionIdProvider.sessionId,
            "Session Number" to owner.sessionFlow.sessionIdProvider.sessionNumber,
            *(if (error is SessionException) error.data else arrayOf())
        )
    }
}
