package ir.dorravo.support

import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.Executors

// One single-threaded scheduler for the SDK's state and one for network and disk
internal object SchedulerProvider {
    /**
     * A single thread makes tasks run one at a time in order. It is a daemon thread, so it does
     * not keep the process alive.
     */
    val cpuScheduler: Scheduler = NamedScheduler("cpu thread", Schedulers.from(Executors.newSingleThreadExecutor {
        Thread(it, "Metrix cpu thread").apply { isDaemon = true }
    }))

    /**
     * Backed by RxJava's shared io pool, which grows as needed.
     */
    val ioScheduler: Scheduler = NamedScheduler("io thread", Schedulers.io())
}
