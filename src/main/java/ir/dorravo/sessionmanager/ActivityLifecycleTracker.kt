/*
 * Forwards Android activity lifecycle callbacks to AppLifecycleListener. When an activity is
 * created, its launch intent is checked for a deeplink. When an activity is paused or resumed, its
 * simple class name is pushed onto the listener's pause or resume relay. Each of these steps runs
 * inside proceedSafely, so an exception thrown while handling a callback is logged as fatal and
 * passed to the crash reporter, when a component is set, instead of escaping the callback. The
 * started, stopped, saved-state and destroyed callbacks do nothing.
 */
package ir.dorravo.sessionmanager

import android.app.Activity
import android.app.Application
import android.os.Bundle
import ir.dorravo.storage.log.Logs
import ir.dorravo.support.ComponentHolder
import ir.dorravo.utils.MetrixUnhandledException
import javax.inject.Inject

class ActivityLifecycleTracker @Inject constructor(
    val appLifecycleListener: AppLifecycleListener
) : Application.ActivityLifecycleCallbacks {

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        proceedSafely {
            Logs.debug("Session", "Activity ${activity.javaClass.simpleName} was created.")
            appLifecycleListener.handleIntent(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        proceedSafely {
            Logs.debug("Session", "Activity ${activity.javaClass.simpleName} was paused.")
            appLifecycleListener.pauseRelay.accept(activity.javaClass.simpleName)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        proceedSafely {
            Logs.debug("Session", "Activity ${activity.javaClass.simpleName} was resumed.")
            // Activities are identified downstream only by this simple class name, so two activity
            // classes with the same simple name in different packages count as the same activity.
            appLifecycleListener.resumeRelay.accept(activity.javaClass.simpleName)
        }
    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

    // runs the block and logs and reports any error it throws instead of crashing the host app
    private inline fun proceedSafely(block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            Logs.fatal("Unhandled error occurred in Metrix Main Thread", MetrixUnhandledException(e))
            // The safe calls make reporting a no-op when no component is set, which leaves only
            // the fatal log line.
            ComponentHolder.component?.crashReporter()
                ?.reportError(e, "Unhandled error occurred in Metrix Main Thread")
        }
    }
}
