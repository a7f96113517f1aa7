package ir.dorravo.storage

import android.content.Context
import android.content.pm.PackageInfo
import javax.inject.Inject

/**
 * Holds the application context and reads the app's install details from it.
 */
class ControllableContext @Inject constructor(val context: Context) {

    /**
     * versionName may be null on PackageInfo, and any failure reading the installer gives null
     * instead of throwing.
     */
    fun appInfo(packageInfo: PackageInfo) = AppInfo(
        packageInfo.versionName,
        packageInfo.packageName,
        packageInfo.firstInstallTime,
        packageInfo.lastUpdateTime,
        // The store that installed the app; null when it was side-loaded or can't be read.
        @Suppress("DEPRECATION")
        runCatching { context.packageManager.getInstallerPackageName(packageInfo.packageName) }.getOrNull()
    )

    /** fit and lut are the first install and last update times, in epoch milliseconds. */
    data class AppInfo(
        val versionName: String?,
        val packageName: String?,
        val fit: Long,
        val lut: Long,
        val installer: String?
    )
}
