/*
 * Holds the persisted list of activities visited in the current session, together with flags and
 * times stored in preferences. addActivity appends an activity stamped with the current server
 * time as both its start and last-resume time and with zero duration. updateLastActivity later
 * adds the time since that last resume to the activity's duration. SessionUpdateCallable and
 * SessionEndAction read and change activities, firstSession and activityPauseTime directly, so
 * this class acts as shared session state.
 */
package ir.dorravo.sessionmanager

import android.content.Context
import com.jakewharton.rxrelay3.BehaviorRelay
import io.reactivex.rxjava3.core.Completable
import ir.dorravo.dispatch.EventTracker
import ir.dorravo.dispatch.EventDispatcher
import ir.dorravo.session.SessionActivity
import ir.dorravo.session.SessionException
import ir.dorravo.storage.PersistedList
import ir.dorravo.storage.PreferenceStorage
import ir.dorravo.storage.Time
import ir.dorravo.storage.log.Logs
import ir.dorravo.support.MetrixConfig
import ir.dorravo.support.MetrixLifecycle
import ir.dorravo.support.ServerTimeManager
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Keeps the flow of activities seen in the current user session.
 */
internal class SessionFlow @Inject constructor(
    val timeProvider: ServerTimeManager,
    val eventCourier: EventTracker,
    val metrixConfig: MetrixConfig,
    val metrixLifecycle: MetrixLifecycle,
    val appLifecycleListener: AppLifecycleListener,
    val sessionIdProvider: SessionIdProvider,
    postOffice: EventDispatcher,
    val context: Context,
    val lastSessionHolder: LastSessionHolder,
    metrixStorage: PreferenceStorage
) {

    // list of activities being handled in current session
    val activities: PersistedList<SessionActivity> = metrixStorage.getList(
        "user_session_flow",
        SessionActivity::class.java
    )
    /**
     * Stays true until the first session start event has been posted; SessionUpdateCallable uses
     * it to pick immediate sending.
     */
    var firstSession by metrixStorage.createBoolean("is_first_session", true)

    val pauseRelay = BehaviorRelay.create<Boolean>()

    /**
     * Read by SessionEndAction, which stores it, shifted by the server offset, as the last session
     * end time.
     */
    var activityPauseTime by metrixStorage.createObject(
        "activity_pause_time", Time(0, TimeUnit.MILLISECONDS),
        Time::class.java
    )

    companion object {
        // adds a new activity to list when its session is started
        @JvmStatic
        fun addActivity(sessionFlow: SessionFlow, activityName: String) {
            val newActivity = SessionActivity(
                activityName,
                sessionFlow.timeProvider.getCurrentServerTime(),
                sessionFlow.timeProvider.getCurrentServerTime(),
                0L
            )

            sessionFlow.activities.add(newActivity)
            Logs.debug(
                "Session", "Added a new activity to session",
                "Session" to sessionFlow.activities
            )
        }
    }

    // adds the time passed since the last resume to the duration of the last activity in list
    fun updateLastActivity(activityName: String): Completable {
        // The empty and name checks run when this method is called, but the duration update runs
        // only when the returned Completable is subscribed. A failed check yields an error
        // Completable carrying the details and changes no duration.
        return when {
            activities.isEmpty() ->
                Completable.error(
                    SessionException(
                        "SessionFlow is empty", "Activity Name" to activityName
                    )
                )
            activities.last().name != activityName ->
                Completable.error(
                    SessionException(
                        "Wrong value as last seen activity in sessionFlow",
                        "Expected Last Seen Activity" to activityName,
                        "Last Activity In Session" to activities.last().name
                    )
                )
            else -> Completable.fromCallable {
                val lastActivity = activities.last()
                // Example: a duration of 4000 ms, a last resume at 10000 ms and a current server
                // time of 13000 ms give 4000 + 3000 = 7000 ms. save() then writes the changed
                // element back to storage.
                lastActivity.duration += timeProvider.getCurrentServerTime().millis() - activities.last().lastResumeTime.millis()
                activities.save()
            }
        }
    }
}
