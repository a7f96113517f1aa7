/*
 * Persists the end time of the last session in preference storage under last_session_end_time,
 * with Time(0, MILLISECONDS) passed as the default.
 */
package ir.dorravo.sessionmanager

import ir.dorravo.storage.PreferenceStorage
import ir.dorravo.storage.Time
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class LastSessionHolder @Inject constructor(
    metrixStorage: PreferenceStorage,
) {
    var lastSessionEndTime: Time by metrixStorage.createObject(
        "last_session_end_time", Time(0, TimeUnit.MILLISECONDS),
        Time::class.java
    )
}
