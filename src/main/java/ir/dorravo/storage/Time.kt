/*
 * Pairs an amount with its TimeUnit; equality compares both value and unit, but ordering compares
 * milliseconds, so 1 second and 1000 milliseconds are unequal yet compare as 0.
 */
package ir.dorravo.storage

import java.util.concurrent.TimeUnit
import kotlin.math.abs

data class Time(val value: Long, val unit: TimeUnit) : Comparable<Time> {
    fun millis(): Long = unit.toMillis(value)

    val absoluteValue: Time
        get() = Time(abs(value), unit)

    val asString: String
        get() = millis().toString()

    override fun compareTo(other: Time): Int = millis().compareTo(other.millis())
}
