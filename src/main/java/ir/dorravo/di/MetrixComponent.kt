/*
 * Declares the narrower view of the component that stamps and the API provider use.
 * ErrorReporterImpl serves each method from its single lazy instance, so callers share the same
 * state.
 */
package ir.dorravo.di

import ir.dorravo.AttributionComponent
import ir.dorravo.SdkPreferences
import ir.dorravo.referrer.ReferrerHolder
import ir.dorravo.storage.ControllableContext
import ir.dorravo.storage.DeviceInfo
import ir.dorravo.support.MoshiProvider
import ir.dorravo.utils.LocationHolder
import ir.dorravo.utils.NetworkInfoHelper

/**
 * The view of the component that the stamps and the API provider hold.
 */
internal interface MetrixComponent {
    fun metrixMoshi(): MoshiProvider
    /**
     * Returns the same instance each time, so the stored attribution is shared.
     */
    fun attributionComponent(): AttributionComponent
    fun contextHolder(): ControllableContext
    fun networkInfoHelper(): NetworkInfoHelper
    fun deviceInfo(): DeviceInfo
    fun sdkPreferences(): SdkPreferences
    fun locationHolder(): LocationHolder
    fun referrerHolder(): ReferrerHolder
}
