/*
 * Gathers OS, locale, advertising and hardware identifiers, build properties, CPU ABI, root status
 * and screen metrics into one map, once per stamp instance. Identifiers that need permissions go
 * through sdkPreferences.lookup, which is handed the Function0 lookup classes defined at the
 * bottom. Everything else is read directly from Build, Settings and the context's resources. Most
 * fragile reads are wrapped in runCatching, so a failure becomes a null entry and collect carries
 * on. The screen values are packed into a ScreenInfo and stored as a nested map under screen.
 */
package ir.dorravo.stamps.collectors

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.provider.Settings
import ir.dorravo.di.MetrixComponent
import ir.dorravo.messaging.stamp.ParcelStampType
import ir.dorravo.storage.DeviceInfo
import ir.dorravo.storage.ScreenInfo
import ir.dorravo.support.ComponentHolder
import ir.dorravo.support.getStaticField
import ir.dorravo.support.toLowerCaseUs
import java.util.Locale

internal class DeviceInfoStamp : LazyMapStamp() {
    lateinit var metrix: MetrixComponent

    override val stampType = ParcelStampType.DEVICE_INFO_STAMP

    override fun collect(): Map<String, Any?> {
        metrix = ComponentHolder.metrixComponent
        val deviceInfo = metrix.deviceInfo()
        val sdkPreferences = metrix.sdkPreferences()

        val m = mutableMapOf<String, Any?>()

        m["os"] = "android"
        m["osVersionName"] = Build.VERSION.RELEASE.toLowerCaseUs()
        m["osVersion"] = Build.VERSION.SDK_INT

        val locale = Locale.getDefault()
        // deviceLang is the language's display name in the default locale, lowercased, not a
        // language code. For example, an English default locale gives english.
        val lng = locale.displayLanguage.toLowerCaseUs()
        m["deviceLang"] = lng

        // The lookup objects are passed to sdkPreferences.lookup rather than invoked here, so that
        // method decides when they run.
        m["imei"] = sdkPreferences.lookup(ImeiLookup(deviceInfo))

        m["androidId"] = sdkPreferences.lookup(AndroidIdLookup(deviceInfo))

        m["androidAdId"] = deviceInfo.adInfo.adId

        m["limitAdEnabled"] = deviceInfo.adInfo.limitAdEnabled

        // Queries an external content provider for its aid column. A null cursor, an empty cursor
        // or a thrown exception all give null. On both non-null paths the cursor is closed before
        // the value is returned.
        val fbAttrId = kotlin.runCatching {
            val cursor = deviceInfo.context.contentResolver.query(
                Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider"),
                arrayOf("aid"),
                null,
                null,
                null
            )
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    val attributionId = cursor.getString(cursor.getColumnIndex("aid"))
                    cursor.close()
                    attributionId.toLowerCaseUs()
                } else {
                    cursor.close()
                    null
                }
            } else null
        }.getOrElse { null }

        m["facebookAttributionId"] = fbAttrId

        val manufacturer = Build.MANUFACTURER
        // The manufacturer must match exactly and case-sensitively. Otherwise both
        // amazonAdvertisingId and amazonLimit are null.
        val isAmazon = "Amazon" == manufacturer
        val amazonAdId = if (isAmazon)
            Settings.Secure.getString(deviceInfo.context.contentResolver, "advertising_id").toLowerCaseUs()
        else
            null
        m["amazonAdvertisingId"] = amazonAdId

        val amazonLimit = if (isAmazon)
            // The value 2 is what is returned when the limit_ad_tracking setting is missing.
            Settings.Secure.getInt(deviceInfo.context.contentResolver, "limit_ad_tracking", 2)
        else
            null

        m["amazonLimit"] = amazonLimit

        m["model"] = Build.MODEL.toLowerCaseUs()
        m["brand"] = Build.BRAND.toLowerCaseUs()
        m["manufacturer"] = manufacturer.toLowerCaseUs()
        m["board"] = Build.BOARD.toLowerCaseUs()
        m["product"] = Build.PRODUCT.toLowerCaseUs()
        m["designName"] = Build.DEVICE.toLowerCaseUs()
        m["displayName"] = Build.DISPLAY.toLowerCaseUs()
        m["bootloaderVersion"] = Build.BOOTLOADER.toLowerCaseUs()

        // Prefers the first supported ABI, falling back to the legacy CPU_ABI field
        val supportedAbis = kotlin.runCatching {
            getStaticField("android.os.Build", "SUPPORTED_ABIS") as Array<String?>
        }.getOrNull()
        // The field is read by reflection, so a missing field or a failed cast becomes null
        // instead of an error. For example, [arm64-v8a, armeabi-v7a] gives arm64-v8a, while a null
        // or empty array falls through to CPU_ABI.
        val cpuAbi =
            if (supportedAbis != null && supportedAbis.isNotEmpty()) {
                supportedAbis[0].toLowerCaseUs()
            } else {
                kotlin.runCatching {
                    getStaticField("android.os.Build", "CPU_ABI") as String?
                }.getOrNull().toLowerCaseUs()
            }
        m["cpuAbi"] = cpuAbi

        m["macAddress"] = sdkPreferences.lookup(MacAddressLookup(deviceInfo))

        m["rooted"] = deviceInfo.isRooted()

        // Width and height come straight from displayMetrics in pixels; the Point only carries
        // them.
        val screenSize = Point()
        screenSize.set(
            deviceInfo.context.resources.displayMetrics.widthPixels,
            deviceInfo.context.resources.displayMetrics.heightPixels
        )

        // The size class is masked out of screenLayout and mapped to 1 through 4, from small to
        // xlarge. A NORMAL layout gives 2, and an undefined size gives null.
        val size = (
            when (deviceInfo.context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
                Configuration.SCREENLAYOUT_SIZE_SMALL -> 1
                Configuration.SCREENLAYOUT_SIZE_NORMAL -> 2
                Configuration.SCREENLAYOUT_SIZE_LARGE -> 3
                Configuration.SCREENLAYOUT_SIZE_XLARGE -> 4
                else -> null
            }
            )

        val width = screenSize.x
        val height = screenSize.y

        val dpi = kotlin.runCatching {
            deviceInfo.context.resources.displayMetrics.densityDpi
        }.getOrNull()

        // Any unrecognized orientation maps to unknown. Null results only if reading the
        // configuration throws.
        val orientation: String? = kotlin.runCatching {
            when (deviceInfo.context.resources.configuration.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> "portrait"
                Configuration.ORIENTATION_LANDSCAPE -> "landscape"
                else -> "unknown"
            }
        }.getOrNull()

        // density holds the long-screen flag masked from screenLayout: normal, long, or null when
        // undefined. The actual dots per inch are in dpi.
        val density = when (deviceInfo.context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_LONG_MASK) {
            Configuration.SCREENLAYOUT_LONG_NO -> "normal"
            Configuration.SCREENLAYOUT_LONG_YES -> "long"
            else -> null
        }

        m["screen"] = ScreenInfo(
            size,
            width,
            height,
            dpi,
            orientation,
            density
        ).toMap()

        return m
    }

    /**
     * Only reads deviceId when READ_PHONE_STATE is granted; a SecurityException or a missing
     * telephony manager gives null.
     */
    class ImeiLookup(private val deviceInfo: DeviceInfo) : Function0<Any?> {
        override fun invoke(): Any? {
            return runCatching {
                if (deviceInfo.context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    deviceInfo.telephonyManager?.deviceId
                } else {
                    null
                }
            }.getOrNull()
        }
    }

    /**
     * Reads the secure ANDROID_ID setting and lowercases it. Unlike the other two lookups, it is
     * not wrapped in runCatching.
     */
    class AndroidIdLookup(private val deviceInfo: DeviceInfo) : Function0<Any?> {
        override fun invoke(): Any? =
            Settings.Secure.getString(deviceInfo.context.contentResolver, Settings.Secure.ANDROID_ID).toLowerCaseUs()
    }

    /**
     * Returns null without the ACCESS_WIFI_STATE permission, when the wifi manager or its
     * connection info is null, or when any read throws.
     */
    class MacAddressLookup(private val deviceInfo: DeviceInfo) : Function0<Any?> {
        override fun invoke() =
            kotlin.runCatching {
                if (deviceInfo.context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                    deviceInfo.wifiManager.value?.connectionInfo?.macAddress.toLowerCaseUs()
                } else {
                    null
                }
            }.getOrNull()
    }
}
