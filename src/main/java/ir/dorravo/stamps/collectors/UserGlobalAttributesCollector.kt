/*
 * Stamps parcels with the user global attributes map held in SDK preferences, returned as is, so
 * its entries become the stamp's keys.
 */
package ir.dorravo.stamps.collectors

import ir.dorravo.di.ComponentBase
import ir.dorravo.messaging.stamp.ParcelStampType
import ir.dorravo.support.ComponentHolder

internal class UserGlobalAttributesCollector : LazyMapStamp() {
    lateinit var metrix: ComponentBase

    override val stampType = ParcelStampType.USER_GLOBAL_ATTRIBUTES_STAMP

    override fun collect(): Map<String, Any?> {
        metrix = ComponentHolder.metrixComponent
        return metrix.sdkPreferences.userGlobalAttributes
    }
}
