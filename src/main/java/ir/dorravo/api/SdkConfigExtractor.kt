package ir.dorravo.api

import ir.dorravo.network.SDKConfigResponseModel

internal object SdkConfigExtractor {
    /**
     * Passes on just the nested config, which may be null (so not an Rx mapper: Rx forbids null).
     */
    fun apply(sdkConfigResponseModel: SDKConfigResponseModel): SdkConfigModel? {
        return sdkConfigResponseModel.sdkConfig
    }
}
