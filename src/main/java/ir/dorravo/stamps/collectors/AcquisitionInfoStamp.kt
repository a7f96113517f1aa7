/*
 * Stamps a parcel with the four acquisition fields from the attribution component. Because it
 * extends MapParcelStamp, the map is rebuilt on every write, so each write carries the attribution
 * data current at that moment.
 */
package ir.dorravo.stamps.collectors

import ir.dorravo.di.MetrixComponent
import ir.dorravo.messaging.stamp.ParcelStampType
import ir.dorravo.support.ComponentHolder

internal class AcquisitionInfoStamp : MapParcelStamp() {
    lateinit var metrix: MetrixComponent

    override val stampType = ParcelStampType.ACQUISITION_INFO_STAMP

    override fun collect(): Map<String, Any?> {
        // metrix is reassigned on every collect call, so it is uninitialized until the first
        // collect.
        metrix = ComponentHolder.metrixComponent
        val attributionData = metrix.attributionComponent().attributionData()
        return mapOf(
            "source" to attributionData.acquisitionSource,
            "campaign" to attributionData.acquisitionCampaign,
            "adSet" to attributionData.acquisitionAdSet,
            "ad" to attributionData.acquisitionAd
        )
    }
}
