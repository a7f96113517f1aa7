/*
 * Rx side-effect hook: when an SDK config response arrives, its serverTime is handed to the
 * provider's ServerTimeManager.
 */
package ir.dorravo.api

import io.reactivex.rxjava3.functions.Consumer
import ir.dorravo.network.SDKConfigResponseModel

internal class SdkConfigConsumer(val provider: MetrixApiProvider) :
    Consumer<SDKConfigResponseModel> {
    override fun accept(sdkConfigResponseModel: SDKConfigResponseModel) {
        provider.timeProvider.setServerTime(sdkConfigResponseModel.serverTime)
    }
}
