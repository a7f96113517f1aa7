/*
 * Updates the session flow when an activity resumes, choosing one of three cases from the current
 * list. An empty list starts a session: the activity is added and a session start event is posted
 * with the current session id and number. A name that differs from the last entry is appended as a
 * new activity. The same name as the last entry only refreshes its last resume time and saves the
 * list.
 */
package ir.dorravo.sessionmanager

import io.reactivex.rxjava3.core.Completable
import ir.dorravo.messaging.EventType
import ir.dorravo.messaging.SendPriority
import ir.dorravo.messaging.SessionStartEvent
import ir.dorravo.storage.RandomIdGenerator
import java.util.concurrent.Callable

internal class SessionUpdateCallable(
    val sessionFlow: SessionFlow, val activityName: String
) : Callable<Any> {
    override fun call(): Any {
        return when {
            sessionFlow.activities.isEmpty() -> {
                SessionFlow.addActivity(sessionFlow, activityName)
                val eventCourier = sessionFlow.eventCourier
                // Read before it is set to false below, so only the start event of the very first
                // session gets immediate priority.
                val firstSession = sessionFlow.firstSession
                // the start of the very first session is sent immediately
                eventCourier.postOffice.newEvent(
                    SessionStartEvent(
                        EventType.SESSION_START,
                        RandomIdGenerator.randomString(12),
                        eventCourier.sessionIdProvider.sessionId,
                        eventCourier.sessionIdProvider.sessionNumber,
                        eventCourier.timeProvider.getCurrentServerTime(),
                        if (firstSession) SendPriority.IMMEDIATE else SendPriority.WHENEVER
                    )
                )
                sessionFlow.firstSession = false
                Unit
            }
            sessionFlow.activities.last().name != activityName -> {
                SessionFlow.addActivity(sessionFlow, activityName)
                Unit
            }
            sessionFlow.activities.last().name == activityName -> {
                val lastActivity = sessionFlow.activities.last()
                lastActivity.lastResumeTime = sessionFlow.timeProvider.getCurrentServerTime()
                sessionFlow.activities.save()
                Unit
            }
            else -> {
                Completable.complete()
            }
        }
    }
}
