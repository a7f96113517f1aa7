/*
 * Stamps the location holder's latest location once per stamp instance. When no location is
 * available, lat, lon and address are all null. An address that is present is nested as its own
 * map.
 */
package ir.dorravo.stamps.collectors

import ir.dorravo.di.MetrixComponent
import ir.dorravo.messaging.stamp.ParcelStampType
import ir.dorravo.support.ComponentHolder

internal class LocationInfoStamp : LazyMapStamp() {
    lateinit var metrix: MetrixComponent

    override val stampType = ParcelStampType.LOCATION_INFO_STAMP

    override fun collect(): Map<String, Any?> {
        metrix = ComponentHolder.metrixComponent
        val location = metrix.locationHolder().location()
        val lat = location?.lat
        val lng = location?.lon
        val address = location?.address?.toMap()
        return mapOf(
            "lat" to lat,
            "lon" to lng,
            "address" to address
        )
    }
}
