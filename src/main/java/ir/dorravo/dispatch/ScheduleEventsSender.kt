/*
 * Schedules a one-time EventsPosterTask job through WorkManager, and does nothing while events are
 * disabled in the config.
 */
package ir.dorravo.dispatch

import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import ir.dorravo.messaging.EventsPosterTask
import java.util.concurrent.TimeUnit

internal class ScheduleEventsSender(
    val postOffice: EventDispatcher
) : () -> Unit {
    override fun invoke() {
        if (!postOffice.metrixConfig.config().events) {
            return
        }

        val builder = OneTimeWorkRequest.Builder(EventsPosterTask::class.java)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .addTag("metrix_events_sender_task")
                .addTag("metrix")
        // The unique name with REPLACE means a new call supersedes any pending job of that name;
        // failed runs retry with exponential backoff starting at 10 seconds.
        WorkManager.getInstance(postOffice.context).beginUniqueWork("metrix_events_sender_task",
                ExistingWorkPolicy.REPLACE, builder.build()).enqueue()
    }
}
