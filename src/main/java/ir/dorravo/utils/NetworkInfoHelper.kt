/*
 * Checks the network-state permission first, then classifies the active connection. Wi-Fi adds the
 * access point BSSID; mobile gathers radio type, generation, operator codes and GSM cell. Each of
 * these reads sits behind its own permission check and runCatching, so a denied or throwing read
 * only blanks that one field.
 */
package ir.dorravo.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import android.telephony.gsm.GsmCellLocation
import ir.dorravo.storage.DeviceInfo
import javax.inject.Inject

/**
 * Tells the current connection from the connectivity, Wi-Fi and telephony services. Without
 * ACCESS_NETWORK_STATE the connection is Unknown; details needing other permissions are null.
 */
class NetworkInfoHelper @Inject constructor(private val deviceInfo: DeviceInfo) {

    @Suppress("DEPRECATION")
    fun getNetworkType(): NetworkType {
        if (!granted(Manifest.permission.ACCESS_NETWORK_STATE)) return NetworkType.Unknown
        val connectivity = deviceInfo.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            ?: return NetworkType.Unknown
        val active = connectivity.activeNetworkInfo
        // No active network, or one not connected yet, is None; Unknown is kept for a missing
        // permission or service and for any other transport type.
        if (active == null || !active.isConnected) return NetworkType.None
        return when (active.type) {
            ConnectivityManager.TYPE_WIFI -> NetworkType.Wifi(
                if (granted(Manifest.permission.ACCESS_WIFI_STATE)) {
                    // The Wi-Fi manager is first created here through its lazy holder, and only
                    // when Wi-Fi state may be read.
                    runCatching { deviceInfo.wifiManager.value?.connectionInfo?.bssid }.getOrNull()
                } else null
            )
            ConnectivityManager.TYPE_MOBILE -> mobile()
            else -> NetworkType.Unknown
        }
    }

    @Suppress("DEPRECATION")
    private fun mobile(): NetworkType.Mobile {
        val telephony = deviceInfo.telephonyManager
        // dataNetworkType needs phone-state permission; without it both the type and the
        // generation are null.
        val type = if (granted(Manifest.permission.READ_PHONE_STATE)) {
            runCatching { telephony?.dataNetworkType }.getOrNull()
        } else null
        // The operator code is the MCC (3 digits) followed by the MNC.
        val operator = telephony?.networkOperator?.takeIf { it.length > 3 }
        val cell = if (granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // A cell location that is not a GsmCellLocation gives null cid and lac.
            runCatching { telephony?.cellLocation as? GsmCellLocation }.getOrNull()
        } else null
        // For an operator code "12345" this gives mnc "45" and mcc "123"; a code of three
        // characters or fewer gives null for both.
        return NetworkType.Mobile(
            type,
            type?.let(::generation),
            operator?.substring(3),
            operator?.substring(0, 3),
            cell?.cid,
            cell?.lac
        )
    }

    /**
     * Maps the radio type to a generation label; any type not listed gives null.
     */
    private fun generation(type: Int): String? = when (type) {
        TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA,
        TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> "2G"
        TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A,
        TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA,
        TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP,
        TelephonyManager.NETWORK_TYPE_TD_SCDMA -> "3G"
        TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> "4G"
        TelephonyManager.NETWORK_TYPE_NR -> "5G"
        else -> null
    }

    private fun granted(permission: String) =
        deviceInfo.context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
