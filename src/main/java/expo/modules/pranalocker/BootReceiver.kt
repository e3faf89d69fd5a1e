/*
 * After boot, removes stored emergency entries and restarts the foreground LockerService when the
 * saved mode is not OFF and both usage access and overlay permission are granted.
 */
package expo.modules.pranalocker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log

class BootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    LockerDiagnostics.log(context, "boot", "received ${intent.action}")
    // Every broadcast is logged, but only BOOT_COMPLETED goes on to act.
    if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
    val prefs = context.getSharedPreferences("prana_locker", Context.MODE_PRIVATE)
    prefs.edit().apply {
      prefs.all.keys.filter { it.startsWith("emergency:") }.forEach { remove(it) }
    }.apply()
    val shouldRun = prefs.getString("mode", "OFF") != "OFF" &&
      LockerPermissions.usageAllowed(context) &&
      Settings.canDrawOverlays(context)
    if (!shouldRun) return
    // A failure to start the service is logged, not rethrown.
    try {
      context.startForegroundService(Intent(context, LockerService::class.java))
    } catch (error: RuntimeException) {
      Log.e("PranaLocker", "Unable to restore monitoring after boot", error)
    }
  }
}
