/*
 * Supplies the stamps that go with each parcel, as a Single that builds the list when subscribed.
 */
package ir.dorravo.dispatch

import io.reactivex.rxjava3.core.Single
import ir.dorravo.messaging.stamp.ParcelStamp
import ir.dorravo.stamps.collectors.AcquisitionInfoStamp
import ir.dorravo.stamps.collectors.AppInfoStamp
import ir.dorravo.stamps.collectors.ConnectionInfoStamp
import ir.dorravo.stamps.collectors.DeviceInfoStamp
import ir.dorravo.stamps.collectors.LocationInfoStamp
import ir.dorravo.stamps.collectors.ReferrerInfoStamp
import ir.dorravo.stamps.collectors.SimInfoCollector
import ir.dorravo.stamps.collectors.SystemAttributesCollector
import ir.dorravo.stamps.collectors.UserGlobalAttributesCollector
import ir.dorravo.stamps.collectors.UserInfoCollector
import javax.inject.Inject

/**
 * Keeps no state, so a single instance can serve every parcel.
 */
class ParcelStamper @Inject constructor() {
    /**
     * Fresh stamps for each parcel, so each parcel collects its own data.
     */
    fun createStamps(): Single<List<ParcelStamp>> = Single.fromCallable {
        // fromCallable runs this block on every subscription, so each parcel gets new stamp
        // objects and none of them is shared between parcels.
        listOf(
            AppInfoStamp(),
            DeviceInfoStamp(),
            ConnectionInfoStamp(),
            LocationInfoStamp(),
            AcquisitionInfoStamp(),
            ReferrerInfoStamp(),
            SimInfoCollector(),
            SystemAttributesCollector(),
            UserGlobalAttributesCollector(),
            UserInfoCollector()
        )
    }
}
