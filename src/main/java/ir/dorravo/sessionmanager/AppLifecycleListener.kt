/*
 * Holds the relays that carry activity resume, pause and deeplink signals, along with a list of
 * recently resumed activity names. On construction it observes the resume relay on the CPU
 * scheduler. It drops a name equal to the last one recorded, so repeated resumes of the same
 * activity are not added twice, and appends any other name through AddActivityCallable.
 * handleIntent publishes the data Uri of an ACTION_VIEW intent on deeplinkRelay.
 */
package ir.dorravo.sessionmanager

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.jakewharton.rxrelay3.BehaviorRelay
import io.reactivex.rxjava3.core.Completable
import ir.dorravo.storage.log.Logs
import ir.dorravo.support.SchedulerProvider
import ir.dorravo.support.justDo
import javax.inject.Inject

class AppLifecycleListener @Inject constructor() {
    var recentActivities = mutableListOf<String>()

    val resumeRelay = BehaviorRelay.create<String>()
    val deeplinkRelay = BehaviorRelay.create<Uri>()
    val pauseRelay = BehaviorRelay.create<String>()

    init {
        resumeRelay.observeOn(SchedulerProvider.cpuScheduler)
            .filter {
                // The empty check is needed because isLastActivity calls last(), which throws
                // NoSuchElementException on an empty list.
                if (recentActivities.isEmpty()) true
                else !isLastActivity(it)
            }
            .doOnNext {
                Completable.fromCallable(
                    AddActivityCallable(this, it)
                ).justDo()
            }
            .justDo()
    }

    fun handleIntent(activity: Activity) {
        activity.intent.action?.let { action ->
            if (action == Intent.ACTION_VIEW) {
                Logs.error(
                    "Session", "activity launched by a deeplink",
                    "action" to action, "data" to activity.intent.data.toString()
                )
                activity.intent.data?.let { data ->
                    deeplinkRelay.accept(data)
                } ?: Logs.error("Session", "deeplink intent data was null")
            } else {
                Logs.error("Session", "activity launched normally")
            }
        } ?: Logs.error("Session", "activity launched normally")
    }

    fun isLastActivity(activityName: String): Boolean {
        return recentActivities.last() == activityName
    }
}
