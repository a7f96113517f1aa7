package ir.dorravo.support

import ir.dorravo.storage.Time
import ir.dorravo.storage.PreferenceDelegate
import ir.dorravo.storage.PreferenceStorage
import ir.dorravo.storage.log.Logs
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Stores the difference between client time and server time
 */
internal class ServerTimeManager @Inject constructor(
    metrixStorage: PreferenceStorage
) {

    // Server time offset compared to client time
    private val serverDifferenceTimeStorage: PreferenceDelegate<Time> = metrixStorage.createObject(
        "server_time_difference",
        Time(0, TimeUnit.MILLISECONDS),
        Time::class.java
    )
    /**
     * Persisted, so the offset survives restarts; defaults to zero until set.
     */
    var serverDifferenceTime by serverDifferenceTimeStorage

    /**
     * Adds the server offset to the given time value
     *
     * @param value time value
     * @param unit time value unit
     *
     * @return the given time with the server offset applied
     */
    fun addServerOffset(value: Long, unit: TimeUnit): Time {
        // The value is converted to milliseconds, so sub-millisecond precision is lost; e.g.
        // offset 3600000 ms plus 2 SECONDS gives 3602000 ms.
        return Time(serverDifferenceTime.millis() + unit.toMillis(value), TimeUnit.MILLISECONDS)
    }

    /**
     * Updates the stored server difference time if it is at least an hour
     *
     * @param serverTime server generated time
     */
    fun setServerTime(serverTime: Time) {
        Logs.debug(
            "Config",
            "Updating server time difference.",
            "Server time" to serverTime
        )
        // Positive when the server clock is ahead; e.g. server 10000000 ms, client 2000000 ms
        // gives 8000000 ms.
        val newDifference =
            Time(serverTime.millis() - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
        val minimumDifference = Time(1, TimeUnit.HOURS)
        // Differences under one hour in either direction are ignored and the previous offset
        // stays, so a small skew never replaces or clears a stored one.
        if (newDifference.absoluteValue >= minimumDifference) {
            serverDifferenceTime = newDifference
        }
    }

    /**
     * Returns the current server time, based on client time and server difference time
     *
     * @return the current server time
     */
    fun getCurrentServerTime(): Time {
        // Uses the current client clock, so changing the device time shifts the result until the
        // offset is updated.
        return Time(
            System.currentTimeMillis() + serverDifferenceTime.millis(),
            TimeUnit.MILLISECONDS
        )
    }

    /**
     * Applies the server time offset to a given time
     *
     * @param time the time which server time offset will be applied to
     * @return server time offset applied to the given time
     */
    fun applyServerOffset(time: Time): Time {
        return Time(time.millis() + serverDifferenceTime.millis(), TimeUnit.MILLISECONDS)
    }
}
