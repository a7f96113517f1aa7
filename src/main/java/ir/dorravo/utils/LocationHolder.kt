/*
 * Checks for either location permission, takes the newest last-known fix across all providers,
 * then tries a reverse geocode for one address. A failed or empty fix lookup gives null for the
 * whole result, while a failed geocode only drops the address.
 */
package ir.dorravo.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import javax.inject.Inject

/**
 * Gives the device's last known location, newest over all providers, when a location permission
 * is granted; null otherwise.
 */
class LocationHolder @Inject constructor(private val context: Context) {

    fun location(): LocationInfo? {
        // Either fine or coarse access is enough to go on.
        val permitted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { context.checkCallingOrSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!permitted) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return null
        val location = runCatching {
            // Providers with no fix are skipped and the fix with the latest time wins, e.g. one at
            // 1000 and one at 1500 gives the second; no fixes or an exception gives null.
            manager.allProviders.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        }.getOrNull() ?: return null
        // The address is looked up only where a geocoder exists; any failure leaves it null.
        @Suppress("DEPRECATION")
        val address = runCatching {
            if (Geocoder.isPresent()) {
                // At most one match is asked for; an empty or null result leaves the address null.
                Geocoder(context).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
            } else null
        }.getOrNull()
        return LocationInfo(location.latitude, location.longitude, address?.let(::LocationAddress))
    }

    class LocationInfo(val lat: Double, val lon: Double, val address: LocationAddress?)

    class LocationAddress(private val address: Address) {
        /**
         * Each field is read straight from the Address and may be null; only the first address
         * line is kept.
         */
        fun toMap(): Map<String, Any?> = mapOf(
            "countryCode" to address.countryCode,
            "country" to address.countryName,
            "adminArea" to address.adminArea,
            "locality" to address.locality,
            "postalCode" to address.postalCode,
            "addressLine" to address.getAddressLine(0)
        )
    }
}
