package ir.dorravo.storage.rx

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import ir.dorravo.storage.log.Logs

// Logs an error under the given tags
class ErrorTagConsumer(private val tags: Array<String>) : Consumer<Throwable> {
    /**
     * The tags are joined with ", " into one tag, which Logs then prefixes.
     */
    override fun accept(error: Throwable) {
        Logs.error(tags.joinToString(), "Error in Rx stream", error)
    }
}

// Resumes a failed stream with an empty one, so it completes
object EmptyErrorResume : Function<Throwable, Observable<Nothing>> {
    /**
     * The error is dropped here without being logged.
     */
    override fun apply(error: Throwable): Observable<Nothing> = Observable.empty()
}

/**
 * Passes each item to [callback]; an exception it throws is logged (and handed to [onError])
 * so the subscription keeps going.
 */
class KeepDoingOnNext<T : Any>(
    private val callback: ((T) -> Unit)?,
    private val onError: ((Throwable) -> Unit)?,
    private val tags: Array<String>
) : Consumer<T> {
    /**
     * Only Exception is caught. An Error still goes to the stream's error path and ends the
     * subscription.
     */
    override fun accept(value: T) {
        try {
            callback?.invoke(value)
        } catch (e: Exception) {
            Logs.error(tags.joinToString(), "Error in Rx callback", e)
            // Runs after the log, so onError can't keep the failure from being recorded.
            onError?.invoke(e)
        }
    }
}

/**
 * These adapt Kotlin lambdas to RxJava's functional interfaces.
 */
class ActionWrapper(private val function: () -> Unit) : Action {
    override fun run() = function()
}

class ConsumerWrapper<T : Any>(private val function: (T) -> Unit) : Consumer<T> {
    override fun accept(value: T) = function(value)
}

/**
 * Callbacks that ignore their call, for places where one is required.
 */
object NoOpAction : () -> Unit {
    override fun invoke() {}
}

object NoOpConsumer : (Any?) -> Unit {
    override fun invoke(value: Any?) {}
}

data class RedirectLocation<T>(val value: T)
