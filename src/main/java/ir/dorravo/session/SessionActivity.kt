package ir.dorravo.session

import ir.dorravo.storage.Time

/**
 * One activity seen in the user's session; the resume time and the accrued duration (ms) change as it is resumed and paused.
 */
data class SessionActivity(
    val name: String,
    val startTime: Time,
    var lastResumeTime: Time,
    var duration: Long
)
