package ir.dorravo.stamps.collectors

import ir.dorravo.di.ComponentBase
import ir.dorravo.messaging.stamp.ParcelStampType
import ir.dorravo.support.ComponentHolder

internal class SimInfoCollector: MapParcelStamp() {
    lateinit var metrix: ComponentBase

    override val stampType = ParcelStampType.SIM_INFO_STAMP

    override fun collect(): Map<String, Any?> {
        metrix = ComponentHolder.metrixComponent
        val storage = metrix.sdkPreferences
        val deviceInfo = metrix.deviceInfo.get()

        // imsi and subscriberId are wrapped in storage.lookup, while activeSubscription and
        // carrier are read from the device info on every collect call.
        return mapOf(
            "imsi" to storage.lookup { deviceInfo.imsi() },
            "subscriberId" to storage.lookup { deviceInfo.subscriberId() },
            "activeSubscription" to deviceInfo.dualSimInfo(),
            "carrier" to deviceInfo.carrierName
        )
    }
}
