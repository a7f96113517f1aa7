package ir.dorravo.api

import io.reactivex.rxjava3.functions.Function
import ir.dorravo.network.SDKConfigResponseModel

internal object SdkConfigExtractor : Function<SDKConfigResponseModel, SdkConfigModel> {
    /**
     * Passes on just the nested config, which may be null.
     */
    override fun apply(sdkConfigResponseModel: SDKConfigResponseModel): SdkConfigModel? {
        return sdkConfigResponseModel.sdkConfig
    }
}
