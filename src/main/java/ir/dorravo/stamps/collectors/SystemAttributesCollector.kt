/*
 * Stamps parcels with the stored tracker token and store name, read from SDK preferences each time
 * collect runs.
 */
package ir.dorravo.stamps.collectors

import ir.dorravo.di.ComponentBase
import ir.dorravo.messaging.stamp.ParcelStampType
import ir.dorravo.support.ComponentHolder

internal class SystemAttributesCollector : LazyMapStamp() {
    lateinit var metrix: ComponentBase

    override val stampType = ParcelStampType.SYSTEM_ATTRIBUTES_STAMP

    override fun collect(): Map<String, Any?> {
        metrix = ComponentHolder.metrixComponent
        val sdkPreferences = metrix.sdkPreferences
        // takeIf turns an empty string into null, so an unset value shows as null rather than as
        // an empty string.
        val tracker = sdkPreferences.trackerToken.takeIf(String::isNotEmpty)
        val store = sdkPreferences.store.takeIf(String::isNotEmpty)
        return mapOf("trackerToken" to tracker, "store" to store)
    }
}
