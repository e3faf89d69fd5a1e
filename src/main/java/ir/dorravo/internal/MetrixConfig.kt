/*
 * Reads settings from the "dorravo_config" preferences, the same file the analytics test writes
 * its capture delay into.
 */
package ir.dorravo.internal

import android.content.Context
import ir.dorravo.utils.common.Time
import ir.dorravo.utils.common.millis

/** Stored settings; each read falls back to the default it is given. Times are stored in ms. */
internal class MetrixConfig(context: Context) {
    private val prefs = context.getSharedPreferences("dorravo_config", Context.MODE_PRIVATE)

    fun getBoolean(key: String, default: Boolean) = prefs.getBoolean(key, default)

    fun getInteger(key: String, default: Int) = prefs.getInt(key, default)

    /**
     * The contains check makes an absent key give the default rather than millis(0); a stored 200
     * becomes millis(200).
     */
    fun getTime(key: String, default: Time) = if (prefs.contains(key)) millis(prefs.getLong(key, 0)) else default
}
