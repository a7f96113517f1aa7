package ir.dorravo.network

import ir.dorravo.api.SdkConfigModel
import ir.dorravo.storage.Time

/**
 * The sdk-config answer: the config, if any, and the server's clock in milliseconds.
 */
data class SDKConfigResponseModel(
    val sdkConfig: SdkConfigModel?,
    val serverTime: Time
)
