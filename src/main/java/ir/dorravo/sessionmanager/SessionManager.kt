package ir.dorravo.sessionmanager

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import ir.dorravo.support.SchedulerProvider
import ir.dorravo.support.justDo
import ir.dorravo.support.keepDoing
import ir.dorravo.support.now
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Joins the activity lifecycle relays to the session flow: resumes and pauses update it, and no
 * resume within the configured session end threshold after a pause ends the session.
 */
internal class SessionManager @Inject constructor(
    val sessionFlow: SessionFlow
) {

    fun start() {
        val lifecycleListener = sessionFlow.appLifecycleListener
        // observeOn moves relay events onto the cpu scheduler, so the session state is changed
        // there.
        lifecycleListener.resumeRelay.observeOn(SchedulerProvider.cpuScheduler).keepDoing { name ->
            PauseState.isPaused = false
            Completable.fromCallable(SessionUpdateCallable(sessionFlow, name))
                .subscribe(SessionResumeLogger(this), SessionResumeErrorHandler(this))
        }
        // The pause time is set after the last activity is updated and before SessionPauseAction
        // runs.
        lifecycleListener.pauseRelay.observeOn(SchedulerProvider.cpuScheduler).keepDoing { name ->
            sessionFlow.updateLastActivity(name)
                .andThen(Completable.fromAction { sessionFlow.activityPauseTime = now() })
                .andThen(Completable.fromAction(SessionPauseAction(this)))
                .justDo()
        }
        // A new pause restarts the wait; a resume in between clears isPaused, so no session end follows.
        sessionFlow.pauseRelay
            .switchMapMaybe {
                // The threshold is read at each pause, so a newly fetched config applies from the
                // next pause.
                Maybe.timer(
                    sessionFlow.metrixConfig.config().sessionEndThreshold.millis(),
                    TimeUnit.MILLISECONDS, SchedulerProvider.cpuScheduler
                )
            }
            .filter { PauseState.isPaused }
            .keepDoing {
                // Passes the last pause time, not the moment the timer fired.
                sessionFlow.eventCourier.trackSessionStop(sessionFlow.activities, sessionFlow.activityPauseTime)
                SessionEndLogger<Long>(sessionFlow).accept(it)
                // Runs only after the stop is tracked, so the stop sees the activities as they
                // were.
                SessionEndAction(sessionFlow).run()
            }
        lifecycleListener.deeplinkRelay.observeOn(SchedulerProvider.cpuScheduler).keepDoing {
            // The deeplink is sent in its string form.
            sessionFlow.eventCourier.trackDeeplink(it.toString())
        }
    }
}
