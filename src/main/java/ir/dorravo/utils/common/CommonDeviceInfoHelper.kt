/*
 * Reads display, build and OS facts from the Context's resources and the Build class, lowercasing
 * most build strings. ABI lookup reads Build fields by reflection, preferring SUPPORTED_ABIS and
 * falling back to CPU_ABI. Root detection is a heuristic over build tags and a fixed list of
 * su-related paths.
 */
package ir.dorravo.utils.common

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import java.io.File

internal class CommonDeviceInfoHelper(private val context: Context) {
    fun getScreenSize(): Point =
        Point().apply {
            context.resources.displayMetrics.run {
                set(widthPixels, heightPixels)
            }
        }

    fun getScreenDensity(): Int? =
        try {
            context.resources.displayMetrics.densityDpi
        } catch (t: Throwable) {
            null
        }

    fun getScreenOrientation() =
        try {
            // Any other orientation value, such as undefined, maps to "unknown"; null comes only
            // from a thrown error.
            when (context.resources.configuration.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> "landscape"
                Configuration.ORIENTATION_PORTRAIT -> "portrait"
                else -> "unknown"
            }
        } catch (t: Throwable) {
            null
        }

    fun getCpuAbiFromSupportedAbis(): String? {
        // Reflection failures, such as a missing field or a failed cast, become null through
        // getOrNull and fall through to the CPU_ABI path.
        val supportedAbis = runCatching {
            Class.forName("android.os.Build")
                .getField("SUPPORTED_ABIS").get(null) as Array<String?>
        }.getOrNull()
        // A null or empty array uses CPU_ABI; otherwise the first entry is used, which Android
        // lists as the most preferred ABI.
        return if (supportedAbis.isNullOrEmpty()) getCpuAbiFromBuild().toLowerCase() else supportedAbis[0].toLowerCase()
    }

    private fun getCpuAbiFromBuild(): String? =
        runCatching {
            Class.forName("android.os.Build")
                .getField("CPU_ABI").get(null)
        }.getOrNull() as? String

    fun getDeviceType() = deviceTypeFromUiMode(context.resources.configuration.uiMode)

    fun getOSVersion() = Build.VERSION.RELEASE.toLowerCase()

    fun getOSVersionCode() = Build.VERSION.SDK_INT

    fun getDeviceBrand() = Build.BRAND.toLowerCase()

    fun getDeviceModel() = Build.MODEL.toLowerCase()

    fun getDeviceManufacturer() = Build.MANUFACTURER.toLowerCase()

    fun isRooted(): Boolean {
        // The build-tag check runs first and returns immediately on a match, skipping all file
        // checks.
        Build.TAGS?.run {
            if (contains("test-keys")) return true
        }

        val paths = arrayOf(
            "/data/local/bin/su",
            "/data/local/su",
            "/data/local/xbin/su",
            "/sbin/su",
            "/su/bin",
            "/su/bin/su",
            "/system/app/SuperSU",
            "/system/app/SuperSU.apk",
            "/system/app/Superuser",
            "/system/app/Superuser.apk",
            "/system/bin/failsafe/su",
            "/system/bin/su",
            "/system/sd/xbin/su",
            "/system/xbin/daemonsu",
            "/system/xbin/su"
        )
        // The scan stops at the first existing path; an exception on one path is ignored so the
        // remaining paths are still checked.
        for (path in paths) {
            try {
                if (File(path).exists()) return true
            } catch (e: Exception) {
            }
        }

        return false
    }
}
