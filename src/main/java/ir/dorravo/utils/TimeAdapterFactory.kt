/*
 * Supplies Moshi with a JSON adapter for Time values stored as a single long number, taking the
 * unit from a unit annotation on the field. create declines every type except Time, so Moshi moves
 * on to other factories. For Time it looks for the first annotation whose class is in
 * timeUnitAnnotations and builds a TimeAdapter for that unit, falling back to milliseconds. The
 * adapter reads the number as an amount in that unit and writes a Time back converted into it.
 */
package ir.dorravo.utils

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import ir.dorravo.storage.Days
import ir.dorravo.storage.Hours
import ir.dorravo.storage.Milliseconds
import ir.dorravo.storage.Minutes
import ir.dorravo.storage.Seconds
import ir.dorravo.storage.Time
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

object TimeAdapterFactory : JsonAdapter.Factory {
    // All supported time annotations
    val timeUnitAnnotations = setOf(
        Milliseconds::class.java, Seconds::class.java,
        Minutes::class.java, Hours::class.java, Days::class.java)


    override fun create(type: Type, annotations: MutableSet<out Annotation>, moshi: Moshi): JsonAdapter<*>? {

        if (type != Time::class.java) return null

        // When more than one unit annotation is present, the order of the annotations decides
        // which wins, since the first match returns.
        annotations.forEach { ann ->
            timeUnitAnnotations.forEach { timeUnit ->
                if (ann.annotationClass.java == timeUnit) {
                    return TimeAdapter(timeUnit)
                }
            }
        }
        return TimeAdapter(Milliseconds::class.java)
    }


    /**
     * timeUnit is typed Any, so a class outside the five annotations reaches the else branches and
     * throws when used.
     */
    class TimeAdapter(val timeUnit: Any) : JsonAdapter<Time>() {
        override fun fromJson(reader: JsonReader): Time {
            // A JSON value of 5 on a Seconds field becomes Time(5, SECONDS).
            val value = reader.nextLong()
            return Time(
                value, when (timeUnit) {
                    Milliseconds::class.java -> TimeUnit.MILLISECONDS
                    Seconds::class.java -> TimeUnit.SECONDS
                    Minutes::class.java -> TimeUnit.MINUTES
                    Hours::class.java -> TimeUnit.HOURS
                    Days::class.java -> TimeUnit.DAYS
                    else -> throw IllegalArgumentException("Invalid time unit annotation $timeUnit")
                }
            )
        }

        override fun toJson(writer: JsonWriter, value: Time?) {
            writer.value(
                when (timeUnit) {
                    Milliseconds::class.java -> value?.millis()
                    // TimeUnit conversion truncates, so 90 seconds written to a Minutes field
                    // gives 1.
                    Seconds::class.java -> value?.let { it.unit.toSeconds(it.value) }
                    Minutes::class.java -> value?.let { it.unit.toMinutes(it.value) }
                    Hours::class.java -> value?.let { it.unit.toHours(it.value) }
                    Days::class.java -> value?.let { it.unit.toDays(it.value) }
                    else -> throw IllegalArgumentException("Invalid time unit annotation $timeUnit")
                }
            )
        }
    }
}
