/*
 * Posts one stamped parcel to the engagement endpoint and exposes the result as a Completable. An
 * empty parcel completes without a request. Otherwise the device-info stamp and the first event's
 * time feed an optional signature. The request runs on the io scheduler and continues on the cpu
 * scheduler. Success is passed to EventDispatcher.onParcelSent, which removes the sent events from
 * the store; failure logs the error and releases the events.
 */
package ir.dorravo.dispatch

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.functions.Function
import ir.dorravo.stamps.collectors.LazyMapStamp
import ir.dorravo.messaging.stamp.ParcelStampType
import ir.dorravo.storage.log.Logs
import ir.dorravo.support.ComponentHolder
import ir.dorravo.support.SchedulerProvider
import ir.dorravo.support.copyNonNullMap
import java.security.NoSuchAlgorithmException

internal class ParcelPoster(private val sender: EventDispatcher) : Function<StampedParcel, Completable> {
    @Throws(NoSuchAlgorithmException::class)
    override fun apply(stampedParcel: StampedParcel): Completable {
        if (stampedParcel.events.isEmpty()) {
            Logs.error("Event", message = "Attempting to send empty parcel, ignoring parcel")
            return Completable.complete()
        }
        if (stampedParcel.events.isNotEmpty()) {
            val apiService = sender.networkCourier.apiService
            val appId = ComponentHolder.appId
            val authentication = sender.networkCourier.authentication
            // The parcel must carry a device-info stamp of type LazyMapStamp; without one the !!
            // throws, and a stamp of another class fails the cast.
            val deviceInfo = stampedParcel.stamps.firstOrNull { it.stampType == ParcelStampType.DEVICE_INFO_STAMP }!! as LazyMapStamp
            val lazyDeviceInfo = deviceInfo.lazyMap.value.copyNonNullMap()
            // The signed timestamp comes from the first event only, so it follows the order of the
            // stamped event list.
            val timestamp = stampedParcel.events[0].time.millis()
            // When authentication is unsigned, the signature is null. When it is signed, the
            // signature names the secret id, the hash and the signed headers: timestamp,
            // app_secret and the device-info stamp under metaData.
            val signature = if (authentication.isSigned) {
                Logs.info("Authentication", message = "SDK is signed. generating the key...")
                val hashedSignature = authentication.generateSignature(lazyDeviceInfo, timestamp)
                "Signature secret_id=\"${authentication.secret().id}\", signature=\"${hashedSignature}\", algorithm=\"SHA-256\", headers=\"timestamp app_secret metaData.${ParcelStampType.DEVICE_INFO_STAMP.stampName}\""
            } else null
            // onParcelSent runs only after the response has gone downstream; ignoreElement then
            // drops the response, so callers see only completion or error.
            return apiService.sendEngagementEvent(appId, signature, "Android-reactnative", "1.1.1", stampedParcel)
                .subscribeOn(SchedulerProvider.ioScheduler)
                .observeOn(SchedulerProvider.cpuScheduler)
                .doAfterSuccess { responseModel ->
                    sender.onParcelSent(stampedParcel.events, responseModel)
                }
                .doOnError { error ->
                    val eventTypeCounts = stampedParcel.events.groupBy(ParcelEvent::type).mapValues { entry -> entry.value.size }
                    // A failure is logged with counts per event type, and the events are not
                    // removed from the store but freed for a later send.
                    logException("Sending $eventTypeCounts parcel failed", error)
                    sender.eventStore.releaseEvents(stampedParcel.events.map { it.id })
                }
                .ignoreElement()
        } else return Completable.complete()
    }
}
