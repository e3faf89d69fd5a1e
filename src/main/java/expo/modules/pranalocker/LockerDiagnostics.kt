/*
 * Keeps an opt-in, capped rolling log of timestamped events in private shared preferences, stored
 * as one JSON array string under "events". log appends only while the "enabled" flag is set and
 * trims older entries so at most MAX_EVENTS remain. events reads the log back newest first, and
 * clear drops it. One lock serializes the read-modify-write in log against clear and events, and
 * parse or write failures inside log and events are swallowed.
 */
package expo.modules.pranalocker

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

internal object LockerDiagnostics {
  private const val PREFS = "prana_locker_diagnostics"
  private const val MAX_EVENTS = 150
  private val lock = Any()

  fun enabled(context: Context): Boolean =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getBoolean("enabled", false)

  /**
   * The stop entry is written before the flag is cleared and the start entry after it is set,
   * because log writes only while enabled; this way both transitions are recorded.
   */
  fun setEnabled(context: Context, enabled: Boolean) {
    if (!enabled) {
      log(context, "capture", "stopped")
    }
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().putBoolean("enabled", enabled).apply()
    if (enabled) {
      log(context, "capture", "started")
    }
  }

  fun clear(context: Context) = synchronized(lock) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("events").apply()
  }

  fun log(context: Context, type: String, detail: String) {
    if (!enabled(context)) return
    try {
      synchronized(lock) {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existing = JSONArray(preferences.getString("events", "[]"))
        // Example: with 150 stored events the copy starts at index 1, dropping the oldest, and the
        // append brings the total back to 150; with 10 stored it starts at 0.
        val next = JSONArray()
        // Keep only the most recent events so the new one brings the total to MAX_EVENTS.
        for (index in (existing.length() - MAX_EVENTS + 1).coerceAtLeast(0) until existing.length()) {
          next.put(existing.getJSONObject(index))
        }
        next.put(
          JSONObject()
            .put("time", System.currentTimeMillis())
            .put("type", type)
            .put("detail", detail.take(500)),
        )
        preferences.edit().putString("events", next.toString()).apply()
      }
    } catch (_: Exception) {
    }
  }

  /**
   * Entries are read in reverse so index 0 is the newest; missing fields come back as 0 or an
   * empty string through the opt getters.
   */
  fun events(context: Context): List<Map<String, Any>> = synchronized(lock) {
    try {
      val array = JSONArray(
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("events", "[]"),
      )
      (0 until array.length()).reversed().map { index ->
        val item = array.getJSONObject(index)
        mapOf(
          "time" to item.optLong("time"),
          "type" to item.optString("type"),
          "detail" to item.optString("detail"),
        )
      }
    } catch (_: Exception) {
      // A corrupt stored string yields an empty list instead of an error.
      emptyList()
    }
  }
}
