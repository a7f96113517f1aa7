/*
 * Runs tasks on a wrapped worker, catching anything a task throws so it is logged under the
 * worker's name and reported to the crash reporter when available.
 */
package ir.dorravo.support

import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.Disposable
import ir.dorravo.storage.log.Logs
import ir.dorravo.utils.MetrixUnhandledException
import java.util.concurrent.TimeUnit

/**
 * Wraps a worker so that errors thrown by scheduled tasks are logged and reported under its name
 */
internal class NamedWorker(
    val name: String,
    private val worker: Scheduler.Worker
) : Scheduler.Worker() {

    override fun dispose() {
        // Disposal is delegated, so disposing this worker cancels the wrapped worker's pending
        // tasks.
        worker.dispose()
    }

    override fun isDisposed(): Boolean {
        return worker.isDisposed
    }

    /**
     * The base Worker routes its other schedule overloads through this one, so they are wrapped as
     * well.
     */
    override fun schedule(run: Runnable, delay: Long, unit: TimeUnit): Disposable {
        return worker.schedule(Runnable {
            try {
                run.run()
            } catch (e: Throwable) {
                Logs.error(
                    "Unhandled error occurred in Metrix $name",
                    MetrixUnhandledException(e)
                )
                ComponentHolder.component?.crashReporter()
                    ?.reportError(e, "Unhandled error occurred in Metrix $name")
            }
        }, delay, unit)
    }
}
