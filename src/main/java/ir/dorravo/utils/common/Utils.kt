/*
 * Shared helpers: root-locale lowercasing that keeps null, a device type label from a UI mode, and
 * callBy, which routes a call's value or exception to separate callbacks.
 */
package ir.dorravo.utils.common

import android.content.res.Configuration
import java.util.Locale

/** Lower case in the root locale; null stays null. */
fun String?.toLowerCase(): String? = this?.lowercase(Locale.ROOT)

fun deviceTypeFromUiMode(uiMode: Int) = when (uiMode and Configuration.UI_MODE_TYPE_MASK) {
    Configuration.UI_MODE_TYPE_TELEVISION -> "tv"
    Configuration.UI_MODE_TYPE_WATCH -> "watch"
    Configuration.UI_MODE_TYPE_CAR -> "car"
    else -> "phone"
}

/** Runs the call here; its value goes to [callback], a failure of the call to [errorConverter]. */
internal fun <T> (() -> T).callBy(callback: (T) -> Unit, errorConverter: (Throwable) -> Unit) {
    // Only Exceptions are caught, so Errors propagate. callback runs outside the try, so an
    // exception thrown by callback itself never reaches errorConverter.
    val value = try {
        invoke()
    } catch (error: Exception) {
        errorConverter(error)
        return
    }
    callback(value)
}
