/*
 * Checks the ten metadata stamps on parcels against device values faked through Robolectric. The
 * faked values are permissions, a version name, a connected Wi-Fi network with a BSSID, a last GPS
 * location and an android id. Two events are sent. Between them the android id changes and
 * location permission is denied, so the second parcel shows which stamps are read again.
 */
package ir.dorravo

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACCESS_NETWORK_STATE
import android.Manifest.permission.ACCESS_WIFI_STATE
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo

class StampsTest : SdkTest() {

    @Test
    fun parcelsCarryTheTenStampsWithThisDevicesValues() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_NETWORK_STATE, ACCESS_WIFI_STATE)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "3.1"
        // A connected network of TYPE_WIFI, which the test expects to appear as connectionType
        // wifi.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)
        )
        // The BSSID set on a new WifiInfo's shadow is expected back as wifiRouterBSSId.
        shadowOf(app.getSystemService(WifiManager::class.java))
            .setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setBSSID("0a:1b:2c:3d:4e:5f") })
        shadowOf(app.getSystemService(LocationManager::class.java))
            .setLastKnownLocation(GPS_PROVIDER, Location(GPS_PROVIDER).apply { latitude = 35.7; longitude = 51.4 })
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "id-1")
        startSdk()
        send("first")
        // the android id lookup is cached, and the location needs the permission on each parcel
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "id-2")
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        send("second")

        // The first parcel reflects the granted state and id-1.
        val meta = server.parcels[0]["metaData"] as Map<*, *>
        assertEquals(setOf("appInfo", "deviceInfo", "connectionInfo", "locationInfo", "acquisitionInfo", "referrerInfo",
            "simInfo", "systemAttributes", "userGlobalAttributes", "userInfo"), meta.keys)
        val appInfo = stamp("appInfo", 0)
        assertEquals(listOf(app.packageName, "3.1"), listOf(appInfo["packageName"], appInfo["versionName"]))
        val device = stamp("deviceInfo", 0)
        val screen = device["screen"] as Map<*, *>
        val metrics = app.resources.displayMetrics
        assertEquals(listOf(Build.VERSION.SDK_INT, metrics.widthPixels, metrics.heightPixels, metrics.densityDpi),
            listOf(device["osVersion"], screen["width"], screen["height"], screen["dpi"]).map { (it as Number).toInt() })
        assertEquals(mapOf("connectionType" to "wifi", "wifiRouterBSSId" to "0a:1b:2c:3d:4e:5f"), stamp("connectionInfo", 0))
        assertEquals(mapOf("lat" to 35.7, "lon" to 51.4), stamp("locationInfo", 0))
        // Still id-1 in the second parcel, although the setting had changed to id-2.
        assertEquals("id-1", stamp("deviceInfo", 1)["androidId"])
        // Without ACCESS_FINE_LOCATION the location stamp is an empty map, not a missing key.
        assertEquals(emptyMap<String, Any?>(), stamp("locationInfo", 1))
    }

    private fun send(slug: String) {
        // Each event is sent only after the previous one's parcel has been counted, so the two
        // events are read from parcels 0 and 1.
        val sent = server.parcels.size
        Metrix.newEvent(slug)
        waitFor { server.parcels.size > sent }
    }
}
