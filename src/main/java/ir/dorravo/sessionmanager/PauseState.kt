package ir.dorravo.sessionmanager

/**
 * Whether the app is paused: set by SessionPauseAction, cleared on an activity resume.
 */
object PauseState {
    /**
     * Volatile, since the resume handler, the pause action and the end timer read and write it on
     * different threads.
     */
    @Volatile
    var isPaused = false
}
