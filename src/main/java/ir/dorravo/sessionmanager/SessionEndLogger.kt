/*
 * Consumer that ignores the value it receives and logs the current session id, session number and
 * activity flow as the end of a user session.
 */
package ir.dorravo.sessionmanager

import io.reactivex.rxjava3.functions.Consumer
import ir.dorravo.storage.log.Logs

internal class SessionEndLogger<T : Any>(
    private val sessionFlow: SessionFlow
) : Consumer<T> {
    override fun accept(value: T) {
        Logs.info(
            "Session", "User session ended",
            "Id" to sessionFlow.sessionIdProvider.sessionId,
            "Session Number" to sessionFlow.sessionIdProvider.sessionNumber,
            "Flow" to sessionFlow.activities
        )
    }
}
