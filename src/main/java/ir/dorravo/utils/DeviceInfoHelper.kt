/*
 * Collects device facts: build manufacturer and model, IMEI, Wi-Fi MAC address, bootloader and
 * display strings, and a screen snapshot. The properties read live values on every access. The
 * IMEI and MAC getters turn any exception into null. getScreenInfo merges size, density and
 * orientation from CommonDeviceInfoHelper with layout size and long-screen bits taken from the
 * resource configuration.
 */
package ir.dorravo.utils

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.telephony.TelephonyManager
import ir.dorravo.utils.common.CommonDeviceInfoHelper
import java.net.NetworkInterface

internal class DeviceInfoHelper(private val context: Context, private val common: CommonDeviceInfoHelper) {
    val manufacturer: String get() = Build.MANUFACTURER

    val model: String get() = Build.MODEL

    /** Null where the platform refuses it to apps, as it does from Android 10. */
    val imei: String?
        @Suppress("DEPRECATION")
        get() = try {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).imei
        } catch (_: Exception) {
            null
        }

    val macAddress: String?
        get() = try {
            // Each byte is formatted as two lowercase hex digits and joined with colons; a
            // negative byte formats unsigned, so bytes 0x0A and -1 give "0a:ff". The result is
            // null when no interface is named wlan0 or it has no hardware address.
            NetworkInterface.getByName("wlan0")?.hardwareAddress?.joinToString(":") { "%02x".format(it) }
        } catch (_: Exception) {
            null
        }

    /** The screen, read once. */
    fun getScreenInfo(): ScreenInfo {
        val size = common.getScreenSize()
        val layout = context.resources.configuration.screenLayout
        val layoutSize = when (layout and Configuration.SCREENLAYOUT_SIZE_MASK) {
            Configuration.SCREENLAYOUT_SIZE_SMALL -> "small"
            Configuration.SCREENLAYOUT_SIZE_NORMAL -> "normal"
            Configuration.SCREENLAYOUT_SIZE_LARGE -> "large"
            Configuration.SCREENLAYOUT_SIZE_XLARGE -> "xlarge"
            else -> "undefined"
        }
        // Infix and binds tighter than ==, so the masked bits are compared; anything but LONG_YES,
        // undefined included, reads as normal.
        val format = if (layout and Configuration.SCREENLAYOUT_LONG_MASK == Configuration.SCREENLAYOUT_LONG_YES) "long" else "normal"
        return ScreenInfo(layoutSize, size.x, size.y, common.getScreenDensity(), common.getScreenOrientation(), format)
    }

    /**
     * JvmStatic lets Java call these on DeviceInfoHelper without an instance.
     */
    companion object {
        /** The bootloader version. */
        @JvmStatic
        fun getBootloaderVersion(): String? = Build.BOOTLOADER

        /** The build's display name. */
        @JvmStatic
        fun getDisplayName(): String? = Build.DISPLAY
    }
}
