/*
 * Runs tasks on a wrapped scheduler, catching any Throwable a task throws and logging it as an
 * unhandled error tagged with the scheduler's name. The error also goes to the crash reporter when
 * a component is available. Direct, delayed and periodic scheduling each wrap the task the same
 * way before handing it to the base Scheduler. The base Scheduler runs it on a worker from
 * createWorker, so the task also passes through NamedWorker's wrapping.
 */
package ir.dorravo.support

import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.Disposable
import ir.dorravo.storage.log.Logs
import ir.dorravo.utils.MetrixUnhandledException
import java.util.concurrent.TimeUnit

// Wraps a scheduler so that errors thrown by scheduled tasks are logged and reported under its name
internal class NamedScheduler(
    val name: String,
    private val scheduler: Scheduler
) : Scheduler() {
    override fun createWorker(): Scheduler.Worker {
        // Workers carry the same name, so tasks scheduled through workers are reported under it
        // too.
        return NamedWorker(name, scheduler.createWorker())
    }

    override fun scheduleDirect(run: Runnable): Disposable {
        return super.scheduleDirect(Runnable {
            try {
                run.run()
            } catch (e: Throwable) {
                Logs.error(
                    "Unhandled error occurred in Metrix $name",
                    MetrixUnhandledException(e)
                )
                // If no component is set yet, the error is only logged.
                ComponentHolder.component?.crashReporter()
                    ?.reportError(e, "Unhandled error occurred in Metrix $name")
            }
        })
    }

    override fun schedulePeriodicallyDirect(
        run: Runnable,
        initialDelay: Long,
        period: Long,
        unit: TimeUnit,
    ): Disposable {
        // Catching inside each run keeps a throwing task from ending the periodic schedule, so
        // later periods still run.
        return super.schedulePeriodicallyDirect(
            Runnable {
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
            },
            initialDelay,
            period,
            unit
        )
    }

    override fun scheduleDirect(run: Runnable, delay: Long, unit: TimeUnit): Disposable {
        return super.scheduleDirect(Runnable {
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
