/*
 * Builds the app-info map once per stamp instance, because LazyMapStamp caches the first collect
 * result. It looks up this package's PackageInfo and turns it into an app-info object through the
 * context holder, then reads the version code separately. A NameNotFoundException in either lookup
 * gives null values instead of an exception.
 */
package ir.dorravo.stamps.collectors

import android.content.pm.PackageManager
import android.os.Build
import ir.dorravo.di.MetrixComponent
import ir.dorravo.messaging.stamp.ParcelStampType
import ir.dorravo.support.ComponentHolder

internal class AppInfoStamp : LazyMapStamp() {
    lateinit var metrix: MetrixComponent

    override val stampType = ParcelStampType.APP_INFO_STAMP

    override fun collect(): Map<String, Any?> {
        metrix = ComponentHolder.metrixComponent
        val contextHolder = metrix.contextHolder()
        val context = contextHolder.context
        val packageName = context.packageName
        val packageManager = context.packageManager

        // If the package can't be found, appInfo is null and versionName, packageName, fit, lut
        // and installer are all written as null.
        val appInfo = try {
            contextHolder.appInfo(packageManager.getPackageInfo(packageName, 0))
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

        @Suppress("DEPRECATION")
        val versionCode = try {
            // From API 26 (O) on, the long version code is read. Below that, the deprecated int
            // versionCode is widened to Long, so 42 becomes 42L.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                packageManager?.let {
                    try {
                        packageManager.getPackageInfo(context.packageName, 0)?.longVersionCode
                    } catch (exception: NoSuchMethodError) {
                        // Falls back to the int version code when the long one can't be called
                        packageManager.getPackageInfo(context.packageName, 0)?.versionCode?.toLong()
                    }
                }
            } else {
                packageManager?.getPackageInfo(context.packageName, 0)?.versionCode?.toLong()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        // sdkVersion and engineName are fixed literals and are not read from the package.
        return mapOf(
            "versionCode" to versionCode,
            "versionName" to appInfo?.versionName,
            "packageName" to appInfo?.packageName,
            "sdkVersion" to "1.1.1",
            "fit" to appInfo?.fit,
            "lut" to appInfo?.lut,
            "engineName" to "reactnative",
            "installer" to appInfo?.installer
        )
    }
}
