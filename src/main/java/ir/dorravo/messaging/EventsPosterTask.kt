package ir.dorravo.messaging

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import ir.dorravo.storage.log.Logs
import ir.dorravo.support.ComponentHolder
import java.util.concurrent.TimeUnit

/**
 * Sends the stored events in the background, scheduled by ScheduleEventsSender after a failed post.
 * A failure answers retry, so WorkManager runs it again after the request's backoff.
 */
class EventsPosterTask(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // Without a component (the SDK is not started in this process) the events wait for a later run.
        val dispatcher = ComponentHolder.component?.eventDispatcher() ?: return Result.retry()
        // blockingAwait gives false when the five minutes run out, which answers retry, not
        // success.
        return try {
            // Waits at most five minutes, well within WorkManager's ten-minute limit for a run.
            if (dispatcher.sendEvents(true).blockingAwait(5, TimeUnit.MINUTES)) Result.success()
            else Result.retry()
        } catch (e: Exception) {
            // Any exception from sending or from the wait also answers retry.
            Logs.warn("Event", "Background sending of events failed", "Cause" to e.message)
            Result.retry()
        }
    }
}
