package ir.dorravo.storage

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.io.File
import javax.inject.Inject

/**
 * Reads identifiers and SIM details from the device's services; each read that needs a permission
 * gives null when it isn't granted.
 */
class DeviceInfo @Inject constructor(val context: Context) {

    /**
     * Looked up again on every read and not cached; it is null when the device offers no telephony
     * service.
     */
    val telephonyManager: TelephonyManager?
        get() = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

    val wifiManager: Lazy<WifiManager?> = lazy {
        // Taken from the application context on first use, then kept for the life of this object.
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
    }

    /**
     * Asks Google Play services each time; it must be read off the main thread. Without Play
     * services (or on the main thread) both values are null.
     */
    val adInfo: AdInfo
        get() = try {
            // This call blocks. Any failure, including a call from the main thread, falls through
            // to the catch.
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            AdInfo(info.id, info.isLimitAdTrackingEnabled)
        } catch (e: Throwable) {
            AdInfo(null, null)
        }

    val carrierName: String?
        get() = telephonyManager?.networkOperatorName?.takeIf { it.isNotEmpty() }

    /**
     * True when the build carries test keys, or when an su binary or the Superuser package exists
     * at one of these fixed paths. No other path is checked.
     */
    fun isRooted(): Boolean =
        Build.TAGS?.contains("test-keys") == true ||
            listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk").any { File(it).exists() }

    /**
     * Null without READ_PHONE_STATE, or when the read throws.
     */
    @Suppress("DEPRECATION")
    fun imsi(): String? = withPhoneState { telephonyManager?.subscriberId }

    /** The id of the subscription used by default, or null when there is none. */
    fun subscriberId(): Int? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // This read needs no permission. The invalid id is turned into null, and below API 24
            // the result is always null.
            SubscriptionManager.getDefaultSubscriptionId().takeIf { it != SubscriptionManager.INVALID_SUBSCRIPTION_ID }
        } else null

    /** The number of active SIM subscriptions; more than one on a dual-SIM device in use. */
    fun dualSimInfo(): Int? = withPhoneState {
        (context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager?)
            ?.activeSubscriptionInfoCount
    }

    /**
     * Runs read only when READ_PHONE_STATE is granted. runCatching turns any throwable from the
     * check or the read into null, so a SecurityException never reaches the caller.
     */
    private fun <T> withPhoneState(read: () -> T?): T? = runCatching {
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            read()
        } else null
    }.getOrNull()

    class AdInfo(val adId: String?, val limitAdEnabled: Boolean?)
}
