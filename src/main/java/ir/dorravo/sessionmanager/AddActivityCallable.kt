/*
 * Appends one activity name to the listener's recentActivities list when called, so the append can
 * run as deferred work.
 */
package ir.dorravo.sessionmanager

import java.util.concurrent.Callable

class AddActivityCallable(
    val listener: AppLifecycleListener, val activityName: String
) : Callable<Any> {
    override fun call(): Any {
        return listener.recentActivities.add(activityName)
    }

}
