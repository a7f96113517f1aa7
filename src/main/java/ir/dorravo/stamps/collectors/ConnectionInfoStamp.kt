/*
 * Builds the connection map once per stamp instance. connectionType comes from the network
 * helper's current NetworkType. A Wifi type adds only the router BSSID, and a Mobile type adds
 * network type, generation and cell identifiers. Any other type leaves connectionType as the only
 * entry.
 */
package ir.dorravo.stamps.collectors

import ir.dorravo.di.MetrixComponent
import ir.dorravo.messaging.stamp.ParcelStampType
import ir.dorravo.support.ComponentHolder
import ir.dorravo.utils.NetworkType

/**
 * Stamps the current connection type, along with wifi or mobile network details.
 */
internal class ConnectionInfoStamp : LazyMapStamp() {
    lateinit var metrix: MetrixComponent

    override val stampType = ParcelStampType.CONNECTION_INFO_STAMP

    override fun collect(): Map<String, Any?> {
        metrix = ComponentHolder.metrixComponent
        val networkHelper = metrix.networkInfoHelper()
        val networkType = networkHelper.getNetworkType()
        val map = mutableMapOf<String, Any?>("connectionType" to networkType.connectionType)
        when (networkType) {
            is NetworkType.Wifi -> {
                map["wifiRouterBSSId"] = networkType.bssid
            }
            is NetworkType.Mobile -> {
                map["networkType"] = networkType.networkType
                // dataAvailability is hard-coded to true whenever the type is Mobile and is not
                // read from the helper.
                map["dataAvailability"] = true
                map["networkGeneration"] = networkType.networkGeneration
                map["mnc"] = networkType.mnc
                map["mcc"] = networkType.mcc
                map["gsmCid"] = networkType.gsmCid
                map["gsmLac"] = networkType.gsmLac
            }
            else -> {}
        }
        return map
    }
}
