package ir.dorravo.sessionmanager

import io.reactivex.rxjava3.functions.Action

/**
 *  Marks the session as paused and publishes it on the session flow's pause relay.
 */
internal class SessionPauseAction(
    val owner: SessionManager
) : Action {
    override fun run() {
        // The global flag is set before publishing, so subscribers already see the paused state.
        PauseState.isPaused = true
        owner.sessionFlow.pauseRelay.accept(true)
    }
}
