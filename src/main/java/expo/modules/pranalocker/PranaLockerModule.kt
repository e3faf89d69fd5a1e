/*
 * Exposes Android-side locker controls to JavaScript as an Expo module, with all state kept in the
 * private "prana_locker" preferences file: mode, blocked packages, notify/lock limits, the
 * completed flag and per-package counters keyed "elapsed:", "notified:" and "emergency:".
 * Functions read and write those keys, report permission and diagnostic state, and open system or
 * vendor settings screens. Mode changes flow through updateService, which reads the stored mode,
 * so callers must write the mode before calling it. setExerciseStatus wipes the per-package
 * counters while holding LockerState.lock.
 */
package expo.modules.pranalocker

import android.Manifest
import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class PranaLockerModule : Module() {
  /**
   * Throws IllegalStateException once the React context is gone, so every function touching
   * context fails with an error rather than a null dereference.
   */
  private val context get() = appContext.reactContext ?: throw IllegalStateException("App context unavailable")
  /**
   * Each call reopens the same named file, so a value written by one function is read back by the
   * next call to prefs() without any cached copy in this class.
   */
  private fun prefs() = context.getSharedPreferences("prana_locker", Context.MODE_PRIVATE)
  private fun usageAllowed() = LockerPermissions.usageAllowed(context)

  override fun definition() = ModuleDefinition {
    Name("PranaLocker")

    Function("setDiagnosticsEnabled") { enabled: Boolean -> LockerDiagnostics.setEnabled(context, enabled) }
    Function("clearDiagnostics") { LockerDiagnostics.clear(context) }

    Function("getDiagnostics") {
      val prefs = prefs()
      val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      // Process exit history exists only from API 30; up to five recent records for this package
      // are fetched, and any exception yields an empty list so the rest of the diagnostics still
      // return.
      val exits = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        try {
          manager.getHistoricalProcessExitReasons(context.packageName, 0, 5).map {
            mapOf("time" to it.timestamp, "reason" to it.reason, "status" to it.status, "importance" to it.importance)
          }
        } catch (_: Exception) {
          emptyList()
        }
      } else emptyList()
      val enabled = LockerDiagnostics.enabled(context)
      val version = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
      }.getOrDefault("?")
      val mode = prefs.getString("mode", "OFF") ?: "OFF"
      val usage = usageAllowed()
      val overlay = Settings.canDrawOverlays(context)
      // On API 33 and above notifications need both the runtime permission and the app-level
      // switch; below 33 only the switch is checked.
      val notifications = (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()
      val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
      val packages = prefs.getStringSet("packages", emptySet()).orEmpty()
      // Elapsed time is stored in milliseconds and truncated to whole seconds. The emergency key
      // holds an elapsedRealtime deadline: deadline 90000, now 30500 gives 59500 ms, shown as 59
      // s. A missing key gives 0 minus now, clamped to 0.
      val packageDetails = packages.map { packageName ->
        mapOf(
          "packageName" to packageName,
          "elapsedSeconds" to (prefs.getLong("elapsed:$packageName", 0L) / 1000),
          "notified" to prefs.getBoolean("notified:$packageName", false),
          "emergencyRemainingSeconds" to (((prefs.getLong("emergency:$packageName", 0L) - SystemClock.elapsedRealtime()).coerceAtLeast(0L)) / 1000)
        )
      }
      // Defaults of 10 and 20 for the limits match getConfig, so both report the same values
      // before any custom limits are saved.
      mapOf(
        "enabled" to enabled,
        "manufacturer" to Build.MANUFACTURER,
        "model" to Build.MODEL,
        "androidVersion" to Build.VERSION.RELEASE,
        "sdk" to Build.VERSION.SDK_INT,
        "appVersion" to (version ?: "?"),
        "serviceRunning" to LockerService.isRunning(),
        "mode" to mode,
        "usage" to usage,
        "overlay" to overlay,
        "notifications" to notifications,
        "interactive" to power.isInteractive,
        "keyguardLocked" to keyguard.isKeyguardLocked,
        "packages" to packages.toList(),
        "packageDetails" to packageDetails,
        "completed" to prefs.getBoolean("completed", false),
        "notifyMin" to prefs.getInt("notify", 10),
        "lockMin" to prefs.getInt("lock", 20),
        "emergencyUsed" to prefs.getBoolean("emergency_used", false),
        "events" to LockerDiagnostics.events(context),
        "processExits" to exits
      )
    }

    Function("getPermissions") {
      val notifications = (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()
      mapOf("usage" to usageAllowed(), "overlay" to Settings.canDrawOverlays(context), "notifications" to notifications)
    }

    Function("getHealth") {
      val mode = prefs().getString("mode", "OFF") ?: "OFF"
      // The vendor flag compares the manufacturer name case-insensitively, while the raw
      // manufacturer string is returned unchanged beside it.
      mapOf("mode" to mode, "usage" to usageAllowed(), "overlay" to Settings.canDrawOverlays(context), "serviceRunning" to LockerService.isRunning(), "manufacturer" to Build.MANUFACTURER, "xiaomi" to Build.MANUFACTURER.equals("Xiaomi", true))
    }

    Function("openPopupSettings") {
      // A vendor-specific permission editor is tried first. If it cannot be started, the
      // RuntimeException is caught, the app details page opens instead, and false is returned.
      // true means the vendor screen opened.
      val xiaomi = Intent("miui.intent.action.APP_PERM_EDITOR")
        .setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
        .putExtra("extra_pkgname", context.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      try { context.startActivity(xiaomi); true } catch (_: RuntimeException) {
        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); false
      }
    }

    Function("openAutostartSettings") {
      // Lowercasing makes the manufacturer match case-insensitive. Unknown manufacturers get an
      // empty list and go straight to the app details page.
      val intents = when (Build.MANUFACTURER.lowercase()) {
        "xiaomi", "redmi", "poco" -> listOf("com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity")
        "oppo", "oneplus", "realme" -> listOf(
          "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
          "com.oplus.safecenter" to "com.oplus.safecenter.startupapp.StartupAppListActivity",
          "com.oppo.safe" to "com.oppo.safe.permission.startup.StartupAppListActivity"
        )
        "vivo", "iqoo" -> listOf(
          "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
          "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
        )
        "huawei", "honor" -> listOf(
          "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
          "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity"
        )
        else -> emptyList()
      }
      // Try each vendor screen in turn; fall back to the app details page.
      var opened = false
      for ((pkg, cls) in intents) {
        try {
          // NEW_TASK lets startActivity work from this non-Activity context. A missing component
          // throws, and the loop moves on to the next candidate.
          context.startActivity(Intent().setClassName(pkg, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
          opened = true; break
        } catch (_: RuntimeException) {}
      }
      if (!opened) context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      // The result is true only if a vendor screen opened; the fallback page still returns false.
      opened
    }

    Function("restartProtection") {
      // With mode OFF, updateService would merely stop the service, so the call is refused.
      // Failures are logged with class and message, then rethrown to JavaScript.
      if (prefs().getString("mode", "OFF") == "OFF") throw IllegalStateException("Protection is disabled")
      try {
        LockerDiagnostics.log(context, "service", "restart requested while Prana is open")
        updateService()
      } catch (error: Exception) {
        LockerDiagnostics.log(context, "error", "restart: ${error.javaClass.simpleName}: ${error.message}")
        throw error
      }
    }

    Function("requestUsagePermission") {
      context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    Function("requestOverlayPermission") {
      context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    Function("requestNotificationPermission") {
      // The runtime prompt is shown only once; afterwards the settings page is opened.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
          context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
          !prefs().getBoolean("notificationRequested", false)) {
        // The request needs a foreground activity. The flag is saved before prompting, so a later
        // call opens the settings page even if the dialog was dismissed.
        val activity = appContext.currentActivity ?: throw IllegalStateException("An activity is required")
        prefs().edit().putBoolean("notificationRequested", true).apply()
        activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 8741)
      } else {
        context.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
    }

    Function("getConfig") {
      mapOf(
        "packages" to prefs().getStringSet("packages", emptySet())!!.toList(),
        "mode" to prefs().getString("mode", "OFF"),
        "notifyMin" to prefs().getInt("notify", 10),
        "lockMin" to prefs().getInt("lock", 20),
        "isUnlocked" to prefs().getBoolean("completed", false)
      )
    }

    AsyncFunction("getInstalledApps") { LockerAppCatalog.list(context) }

    // Replaces the whole set. Blank names and this app's own package are dropped, and duplicates
    // collapse through toSet.
    Function("setBlockedPackages") { packages: List<String> ->
      prefs().edit().putStringSet("packages", packages.filter { it.isNotBlank() && it != context.packageName }.toSet()).apply()
    }

    Function("setLockerMode") { mode: String ->
      require(mode in listOf("OFF", "GATEKEEPER", "TIMED"))
      if (mode != "OFF" && (!usageAllowed() || !Settings.canDrawOverlays(context))) {
        throw IllegalStateException("Usage access and overlay permission are required")
      }
      val previous = prefs().getString("mode", "OFF")
      // commit writes synchronously so updateService sees the new mode. If the service update
      // throws, the previous value is restored, keeping the stored mode in line with the service;
      // a null previous removes the key, which then reads as OFF.
      prefs().edit().putString("mode", mode).commit()
      try {
        updateService()
      } catch (e: Exception) {
        prefs().edit().putString("mode", previous).commit()
        throw e
      }
    }

    Function("setExerciseStatus") { completed: Boolean ->
      synchronized(LockerState.lock) {
        val editor = prefs().edit().putBoolean("completed", completed)
        // Completing the exercise clears the per-app counters and bumps the reset generation.
        if (completed) {
          // Keys are read from the current contents, and removals are queued on the same editor as
          // the flag, so one commit applies them all. For example resetGeneration 3 becomes 4.
          // Passing false only writes the flag.
          prefs().all.keys.forEach {
            if (it.startsWith("elapsed:") || it.startsWith("notified:") || it.startsWith("emergency:")) editor.remove(it)
          }
          editor.remove("emergency_used")
          editor.putLong("resetGeneration", prefs().getLong("resetGeneration", 0) + 1)
        }
        editor.commit()
      }
    }

    Function("setCustomLimits") { notifyMin: Int, lockMin: Int ->
      require(notifyMin > 0 && lockMin > notifyMin) { "Lock time must be greater than notification time" }
      prefs().edit().putInt("notify", notifyMin).putInt("lock", lockMin).apply()
    }

    Function("getUsageTime") { packageName: String ->
      if (!usageAllowed()) throw IllegalStateException("Usage access is required")
      val now = System.currentTimeMillis()
      // Midnight is the start of today in the device's default time zone, so the total resets at
      // local midnight.
      val midnight = java.util.Calendar.getInstance().apply {
        set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
        set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
      }.timeInMillis
      val manager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
      val events = manager.queryEvents(midnight, now)
      val event = UsageEvents.Event()
      // Sum foreground intervals since midnight; an open interval counts up to now.
      var start = 0L; var total = 0L
      while (events.hasNextEvent()) {
        events.getNextEvent(event)
        if (event.packageName != packageName) continue
        // start of 0 means no open interval. A repeated foreground event while an interval is open
        // is ignored, as is a background event with none open.
        if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND && start == 0L) start = event.timeStamp
        if (event.eventType == UsageEvents.Event.MOVE_TO_BACKGROUND && start != 0L) {
          total += (event.timeStamp - start).coerceAtLeast(0); start = 0L
        }
      }
      // Example: foreground 10:00:00 to background 10:05:00 adds 300 s. A foreground at 10:10:00
      // still open at 10:12:30 adds 150 s, giving 450. The result is truncated to whole seconds.
      if (start != 0L) total += now - start
      total / 1000L
    }
  }

  /**
   * Stops the service for OFF and otherwise starts it as a foreground service only with both
   * permissions. Throwing in the remaining case lets setLockerMode roll back the mode it just
   * wrote.
   */
  private fun updateService() {
    val intent = Intent(context, LockerService::class.java)
    if (prefs().getString("mode", "OFF") == "OFF") { context.stopService(intent) }
    else if (usageAllowed() && Settings.canDrawOverlays(context)) { context.startForegroundService(intent) }
    else throw IllegalStateException("Usage access and overlay permission are required")
  }
}
