package ir.dorravo.support

import com.jakewharton.rxrelay3.BehaviorRelay
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.functions.Predicate
import io.reactivex.rxjava3.subjects.CompletableSubject
import javax.inject.Inject

/**
 * The SDK's start-up milestones: pre-init, the config update and the referrer capture.
 */
class MetrixLifecycle @Inject constructor() {
    /**
     * Once complete, a CompletableSubject completes every later subscriber at once, and further
     * onComplete calls are ignored.
     */
    private val preInit = CompletableSubject.create()
    private val configUpdate = CompletableSubject.create()

    /**
     * Gets true once the referrer capture is done, whatever its outcome.
     */
    val referrerRelay: BehaviorRelay<Boolean> = BehaviorRelay.create()

    fun waitForPreInit(): Completable = preInit
    /**
     * Returns the subject itself; tests cast it back to read hasComplete and hasObservers.
     */
    fun waitForConfigUpdate(): Completable = configUpdate
    fun preInitComplete() = preInit.onComplete()
    fun configUpdated() = configUpdate.onComplete()
}

/**
 * Passes the referrer value that says the capture is done.
 */
object ReferrerFilter : Predicate<Boolean> {
    /**
     * False values are dropped, so a wait filtered by this ends at the first true.
     */
    override fun test(done: Boolean): Boolean = done
}
