/*
 * Hands user attributes to setUserAttributes only when they pass validateAttributes; a null map is
 * treated as empty, which always passes. Rejections warn in both the SDK log and logcat.
 */
package ir.dorravo.dispatch

import android.util.Log
import ir.dorravo.storage.log.Logs

internal class SetUserAttributes(
    val tracker: EventTracker,
    val attributes: Map<String, String>?
) : () -> Unit {
    override fun invoke() {
        apply()
    }

    fun apply() {
        if (EventTracker.validateAttributes(tracker, attributes ?: emptyMap())) {
            tracker.userConfiguration.setUserAttributes(attributes ?: emptyMap())
        } else {
            Logs.warn("Event", "User attributes exceed the limits. They will be ignored.")
            Log.w("Metrix", "User attributes exceed the Metrix limits. They will be ignored.")
        }
    }
}
