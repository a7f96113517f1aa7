package ir.dorravo.di

import ir.dorravo.SdkPreferences
import ir.dorravo.UserIdentity
import ir.dorravo.storage.DeviceInfo
import javax.inject.Provider

/**
 * The view of the component that the map collectors hold.
 */
internal interface ComponentBase {
    val sdkPreferences: SdkPreferences
    /**
     * A Provider, so DeviceInfo is built only when first read.
     */
    val deviceInfo: Provider<DeviceInfo>
    val userIdentity: UserIdentity
}
