package ir.dorravo.support

import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.Disposable
import ir.dorravo.storage.Time
import ir.dorravo.storage.rx.ActionWrapper
import ir.dorravo.storage.rx.ConsumerWrapper
import ir.dorravo.storage.rx.EmptyErrorResume
import ir.dorravo.storage.rx.ErrorTagConsumer
import ir.dorravo.storage.rx.KeepDoingOnNext
import ir.dorravo.storage.rx.NoOpAction
import ir.dorravo.storage.rx.NoOpConsumer
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Subscribe a no-op action to an observable,
 * logging the error with any of [errorLogTags]
 *
 * @param errorLogTags error log tags
 * @param onNextCallback callback on receive new value
 */
@Suppress("UNCHECKED_CAST")
internal fun <T : Any> Observable<T>.keepDoing(
    errorLogTags: Array<String> = arrayOf(),
    onNextCallback: ((T) -> Unit)? = null,
) {
    // Errors are logged, then swallowed by resuming with an empty source, so the subscription
    // completes instead of failing.
    this.doOnError(ErrorTagConsumer(errorLogTags))
        .onErrorResumeNext(EmptyErrorResume)
        .subscribe(
            KeepDoingOnNext(onNextCallback, null, errorLogTags),
            ErrorTagConsumer(errorLogTags)
        )
}

// Lower-cases the string using the US locale, keeping null as null
internal fun String?.toLowerCaseUs(): String? = this?.lowercase(Locale.US)

/**
 * Exceptions thrown by function are caught and logged by NamedScheduler rather than escaping onto
 * the main thread.
 */
internal fun runOnUiThread(function: () -> Unit) =
    NamedScheduler("ui thread", AndroidSchedulers.mainThread()).scheduleDirect(
        FunctionRunnable(function)
    )

/**
 * Returns a Metrix [Time] representing now
 *
 * @return a Metrix[Time] representing now
 */
internal fun now(): Time {
    // Wall-clock time, so it moves if the device clock is changed; server offset is applied
    // separately by ServerTimeManager.
    return Time(System.currentTimeMillis(), TimeUnit.MILLISECONDS)
}

/**
 * Returns the value of some static field from the class with the given name
 *
 * @param className name of the class whose static field's value is required
 * @param fieldName name of the required static field
 */
@Throws(ClassNotFoundException::class, IllegalAccessException::class, NoSuchFieldException::class)
internal fun getStaticField(className: String, fieldName: String): Any? {
    // Passing null to get only works for static fields; getField finds public fields only,
    // including inherited ones.
    return Class.forName(className).getField(fieldName).get(null)
}

/**
 * Returns a scheduler to be used for cpu-bound work
 *
 * @return a scheduler to be used for cpu-bound work
 */
internal val cpu: Scheduler
    get() = SchedulerProvider.cpuScheduler

/**
 * Executes the given function on the CPU-bound scheduler
 *
 * @param function function to execute
 */
internal fun runOnCpu(function: () -> Unit): Disposable =
    SchedulerProvider.cpuScheduler.scheduleDirect(FunctionRunnable(function))

/**
 * Executes the given function on the CPU-bound scheduler after passing the given delay
 *
 * @param delay delay to execute function after it
 * @param function function to execute
 */
internal fun runOnCpuAfter(delay: Time, function: () -> Unit): Disposable =
    SchedulerProvider.cpuScheduler.scheduleDirect(
        FunctionRunnable(function),
        delay.millis(),
        TimeUnit.MILLISECONDS
    )

/**
 * Subscribe a no-op action to a completable,
 * logging the error with any of [errorLogTags]
 *
 * @param errorLogTags error log tags
 * @param onCompleteCallback callback on complete
 */
internal fun Completable.justDo(
    errorLogTags: Array<String> = arrayOf(),
    onCompleteCallback: (() -> Unit)? = null,
) {
    // A null callback is replaced by a no-op so completion is still consumed; errors go to the
    // tagged error action.
    this.subscribe(
        ActionWrapper(onCompleteCallback ?: NoOpAction),
        ErrorTagConsumer(errorLogTags)
    )
}

/**
 * Subscribe a no-op consumer to an observable,
 * logging the error with any of [errorLogTags]
 *
 * @param errorLogTags error log tags
 * @param onNextCallback callback on receive new value
 */
internal fun <T: Any> Observable<T>.justDo(
    errorLogTags: Array<String> = arrayOf(),
    onNextCallback: ((T) -> Unit)? = null,
) {
    // Every emitted item reaches the callback or a no-op; an error ends the subscription after
    // being logged with the tags.
    this.subscribe(
        ConsumerWrapper(onNextCallback ?: NoOpConsumer),
        ErrorTagConsumer(errorLogTags)
    )
}

/**
 * Converts a map into a json messages, and writes it using [writer]
 *
 * @param data data map to be converted
 */
@Suppress("UNCHECKED_CAST")
internal fun writeMap(moshi: Moshi, writer: JsonWriter, data: Map<String, Any?>) {
    // Null values and unsupported types are skipped entirely, so their keys never appear in the
    // output.
    data.forEach { (key, value) ->
        if (value == null) return@forEach
        if (value !is String &&
            value !is Boolean &&
            value !is Number &&
            value !is Long &&
            value !is Double &&
            value !is Map<*, *>
        )
            // Lists, arrays and other objects fall here and are dropped silently.
            return@forEach
        if (value is Map<*, *>) {
            writer.name(key)
            writer.beginObject()
            // Nested maps are written recursively as JSON objects; their keys are cast to String
            // without checking.
            writeMap(moshi, writer, value as Map<String, Any?>)
            writer.endObject()
        } else {
            writer.name(key)
            // Number already covers Long and Double, so those later branches are never reached.
            when (value) {
                is String -> writer.value(value)
                is Boolean -> writer.value(value)
                is Number -> writer.value(value)
                is Long -> writer.value(value)
                is Double -> writer.value(value)
                else -> null
            }
        }
    }
}

/**
 * Copy the map ignoring null values without changing the value itself.
 * Inner maps are copied the same way.
 *
 * @receiver Map to be copied
 */
@Suppress("UNCHECKED_CAST")
internal fun Map<String, Any?>.copyNonNullMap(): Map<String, Any> {
    // The result is a fresh map, but non-map values are the same instances as in the input.
    val result = mutableMapOf<String, Any>()
    forEach { (key, value) ->
        if (value is Map<*, *>) {
            // A nested map is always kept, even when all its values are null and it copies to an
            // empty map.
            result[key] = (value as Map<String, Any?>).copyNonNullMap()
        } else if (value != null) {
            result[key] = value
        }
    }
    return result
}

/**
 * Calculates the euclidean modulo
 *
 * @param value the dividend
 * @param modulus the divisor
 * @return the modulated value
 */
internal fun positiveMod(value: Long, modulus: Int): Int {
    val mod = value % modulus
    // Adding modulus lifts a negative remainder into range, e.g. value -7, modulus 3: -7 % 3 = -1,
    // (-1 + 3) % 3 = 2. Result lies in 0 until modulus for a positive modulus.
    return ((mod + modulus) % modulus).toInt()
}

/**
 * Removes non-ASCII characters from the string
 *
 * @param string string which non-ASCII characters to be stripped off
 * @return the stripped string
 */
internal fun stripNonAscii(string: String): String {
    // Keeps only code points 0 to 127; e.g. "café" becomes "caf".
    return string.replace("[^\\x00-\\x7F]".toRegex(), "")
}
