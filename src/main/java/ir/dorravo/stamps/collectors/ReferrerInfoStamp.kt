/*
 * Stamps the referrer holder's four fields. The map is rebuilt on every write because the class
 * extends MapParcelStamp, so later writes pick up any change to referrerData.
 */
package ir.dorravo.stamps.collectors

import ir.dorravo.di.MetrixComponent
import ir.dorravo.messaging.stamp.ParcelStampType
import ir.dorravo.support.ComponentHolder

internal class ReferrerInfoStamp() : MapParcelStamp() {
    lateinit var metrix: MetrixComponent

    override val stampType = ParcelStampType.REFERRER_INFO_STAMP

    override fun collect(): Map<String, Any?> {
        metrix = ComponentHolder.metrixComponent
        val data = metrix.referrerHolder().referrerData
        return mapOf(
            "available" to data.available,
            "ibt" to data.ibt,
            "referralTime" to data.referralTime,
            "referrer" to data.referrer
        )
    }
}
