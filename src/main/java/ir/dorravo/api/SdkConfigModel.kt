package ir.dorravo.api

import ir.dorravo.storage.Time
import java.util.concurrent.TimeUnit

/**
 * The SDK settings the server serves; the defaults hold until a config arrives.
 * Times are read and written in milliseconds.
 */
data class SdkConfigModel(
    val sentryKey: String = "00000000000000000000000000000000",
    val signalDebounce: Time = Time(2, TimeUnit.SECONDS),
    val signalBuffer: Int = 10,
    val events: Boolean = true,
    val maxNumberOfAttributesPerEvent: Int = 50,
    val maxKeyValuePairLength: Int = 512,
    val sessionEndThreshold: Time = Time(30, TimeUnit.SECONDS)
)
