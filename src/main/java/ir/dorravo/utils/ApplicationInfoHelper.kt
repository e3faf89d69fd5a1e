/*
 * Reads this app's own package record from the package manager, looked up by the context's package
 * name with no flags. getApplicationDetails bundles the version name, package name, first-install
 * and last-update times, and installer package. getApplicationVersionCode gives the long version
 * code. Both return null when the lookup throws NameNotFoundException.
 */
package ir.dorravo.utils

import android.content.Context
import android.content.pm.PackageManager

internal class ApplicationInfoHelper(private val context: Context) {
    class ApplicationDetail(
        val appVersion: String?,
        val packageName: String,
        val installationTime: Long,
        val lastUpdateTime: Long,
        val installer: String?,
    )

    /** Null when the package manager does not know this app. */
    fun getApplicationDetails(): ApplicationDetail? = try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        /**
         * getInstallerPackageName is deprecated on newer API levels; the warning is silenced, and
         * its result may be null.
         */
        @Suppress("DEPRECATION")
        val installer = context.packageManager.getInstallerPackageName(context.packageName)
        ApplicationDetail(info.versionName, info.packageName, info.firstInstallTime, info.lastUpdateTime, installer)
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }

    fun getApplicationVersionCode(): Long? = try {
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }
}
