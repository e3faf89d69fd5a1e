/*
 * Calls the locker module through a host with no activity and checks shared preferences, started
 * intents and exceptions. grant sets the usage-stats app op and overlay permission together, so
 * each test fixes both. The tests cover diagnostics, the permission and health maps, settings
 * screens and the one-time notification prompt, and configuration checks. They also cover the
 * exercise reset, mode changes that start, stop or roll back the service, the installed-app list,
 * and usage time since midnight.
 */
package expo.modules.pranalocker

import android.app.Activity
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.Process
import android.provider.Settings
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class PranaLockerModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val prefs = app.getSharedPreferences("prana_locker", Context.MODE_PRIVATE)
  /**
   * With no activity, the settings screens are started from the application, which is where the
   * test reads them.
   */
  private val locker = AppContext(app).install(PranaLockerModule())

  private fun grant(usage: Boolean, overlay: Boolean) {
    shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
      app.packageName, if (usage) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)
    ShadowSettings.setCanDrawOverlays(overlay)
  }

  @Test
  fun diagnosticsAreCapturedOnlyWhileEnabledAndCleared() {
    locker.call("setDiagnosticsEnabled", true)
    val diagnostics = locker.call("getDiagnostics") as Map<*, *>
    assertEquals(true, diagnostics["enabled"])
    assertEquals("OFF", diagnostics["mode"])
    // Enabling logs a started event first, while the mode is still OFF.
    assertEquals("started", ((diagnostics["events"] as List<*>)[0] as Map<*, *>)["detail"])
    locker.call("clearDiagnostics")
    locker.call("setDiagnosticsEnabled", false)
    // Clearing and then disabling leaves only stopped, so disabling logs after the clear.
    assertEquals(listOf("stopped"), LockerDiagnostics.events(app).map { it["detail"] })
  }

  @Test
  fun permissionsAndHealthFollowTheGrants() {
    grant(usage = false, overlay = true)
    // notifications is false because the test never grants POST_NOTIFICATIONS.
    assertEquals(mapOf("usage" to false, "overlay" to true, "notifications" to false), locker.call("getPermissions"))
    grant(usage = true, overlay = false)
    val health = locker.call("getHealth") as Map<*, *>
    // serviceRunning is false because nothing has started the service in this test.
    assertEquals(listOf(true, false, false), listOf(health["usage"], health["overlay"], health["serviceRunning"]))
  }

  @Test
  fun settingsScreensOpenAndTheNotificationPromptIsShownOnce() {
    locker.call("requestUsagePermission")
    assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    assertFalse(locker.call("openAutostartSettings") as Boolean)
    // openAutostartSettings returns false and falls back to the app's details screen.
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    assertTrue(locker.call("openPopupSettings") as Boolean)
    // openPopupSettings returns true and opens a vendor permission editor action.
    assertEquals("miui.intent.action.APP_PERM_EDITOR", shadowOf(app).nextStartedActivity.action)

    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val host = AppContext(app, activity).install(PranaLockerModule())
    host.call("requestNotificationPermission")
    assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
    host.call("requestNotificationPermission")
    // The first call asks for POST_NOTIFICATIONS at runtime; the second opens the notification
    // settings screen instead.
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun configurationKeepsValidLimitsAndOtherApps() {
    // Only the first entry survives: the blank entry and the module's own package are dropped.
    locker.call("setBlockedPackages", listOf("com.example.video", " ", app.packageName))
    // Equal notify and lock values are rejected; 5 and 15 are accepted on the next line.
    assertThrows(IllegalArgumentException::class.java) { locker.call("setCustomLimits", 10, 10) }
    locker.call("setCustomLimits", 5, 15)
    assertEquals(
      mapOf("packages" to listOf("com.example.video"), "mode" to "OFF", "notifyMin" to 5, "lockMin" to 15, "isUnlocked" to false),
      locker.call("getConfig"),
    )
  }

  @Test
  fun completingTheExerciseClearsCountersAndBumpsTheGeneration() {
    prefs.edit().putLong("elapsed:a", 5).putBoolean("notified:a", true).putLong("emergency:a", 9)
      .putBoolean("emergency_used", true).putStringSet("packages", setOf("a")).commit()
    locker.call("setExerciseStatus", true)
    // All per-package counters and emergency_used are removed, packages stays, and completed and
    // resetGeneration are written.
    assertEquals(setOf("completed", "resetGeneration", "packages"), prefs.all.keys)
    assertEquals(1L, prefs.getLong("resetGeneration", 0))
    locker.call("setExerciseStatus", false)
    // Marking the exercise not completed leaves the generation at 1.
    assertEquals(1L, prefs.getLong("resetGeneration", 0))
  }

  @Test
  fun lockerModeNeedsBothPermissionsAndStartsTheService() {
    grant(usage = true, overlay = false)
    // Usage access alone is not enough, either for setting a mode or for restarting.
    assertThrows(IllegalStateException::class.java) { locker.call("setLockerMode", "TIMED") }
    assertThrows(IllegalStateException::class.java) { locker.call("restartProtection") }
    grant(usage = true, overlay = true)
    // An unknown mode name is rejected once both permissions are held.
    assertThrows(IllegalArgumentException::class.java) { locker.call("setLockerMode", "ON") }
    locker.call("setLockerMode", "GATEKEEPER")
    assertEquals(ComponentName(app, LockerService::class.java), shadowOf(app).nextStartedService.component)
    locker.call("restartProtection")
    assertEquals(ComponentName(app, LockerService::class.java), shadowOf(app).nextStartedService.component)
    locker.call("setLockerMode", "OFF")
    // OFF stops the service and stores OFF.
    assertEquals(ComponentName(app, LockerService::class.java), shadowOf(app).nextStoppedService.component)
    assertEquals("OFF", prefs.getString("mode", null))
  }

  @Test
  fun lockerModeIsRolledBackWhenTheServiceCannotStart() {
    grant(usage = true, overlay = true)
    val refusing = object : ContextWrapper(app) {
      // Every foreground service start through this context throws.
      override fun startForegroundService(service: Intent) = throw IllegalStateException("start not allowed")
    }
    val host = AppContext(refusing).install(PranaLockerModule())
    prefs.edit().putString("mode", "GATEKEEPER").commit()
    assertThrows(IllegalStateException::class.java) { host.call("setLockerMode", "TIMED") }
    // The stored mode goes back to GATEKEEPER instead of staying at TIMED.
    assertEquals("GATEKEEPER", prefs.getString("mode", null))
  }

  @Test
  fun installedAppsAreLaunchableOthersWithCategoryAndIcon() {
    val component = ComponentName("com.instagram.android", "com.instagram.Main")
    shadowOf(app.packageManager).addActivityIfNotPresent(component)
    shadowOf(app.packageManager).addIntentFilterForActivity(component,
      IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    val apps = locker.callAsync("getInstalledApps").value as List<*>
    // This is the only launcher activity, so the list must hold exactly this one entry.
    val instagram = apps.single() as Map<*, *>
    assertEquals("social", instagram["category"])
    // The icon comes as a PNG data URL.
    assertTrue((instagram["icon"] as String).startsWith("data:image/png;base64,"))
  }

  @Test
  fun usageTimeSumsForegroundIntervalsSinceMidnight() {
    grant(usage = false, overlay = false)
    assertThrows(IllegalStateException::class.java) { locker.call("getUsageTime", "a") }
    grant(usage = true, overlay = false)
    val now = System.currentTimeMillis()
    // start is at most an hour back, and never earlier than 1 ms after the Calendar time with hour
    // and minute set to zero.
    val start = maxOf(now - 3_600_000, Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0) }.timeInMillis + 1)
    val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
    usage.addEvent("a", start - 86_400_000, UsageEvents.Event.MOVE_TO_FOREGROUND)
    usage.addEvent("a", start, UsageEvents.Event.MOVE_TO_BACKGROUND) // no open interval since midnight
    usage.addEvent("a", start + 1_000, UsageEvents.Event.MOVE_TO_FOREGROUND)
    usage.addEvent("a", start + 2_000, UsageEvents.Event.MOVE_TO_FOREGROUND) // the earliest start stays
    usage.addEvent("b", start + 3_000, UsageEvents.Event.MOVE_TO_BACKGROUND)
    usage.addEvent("a", start + 331_999, UsageEvents.Event.MOVE_TO_BACKGROUND)
    // Only package a's interval from start + 1_000 to start + 331_999 counts. That is 330_999 ms,
    // truncated to 330 seconds; the second foreground event and package b's event change nothing.
    assertEquals(330L, locker.call("getUsageTime", "a"))
    usage.addEvent("a", now - 10_000, UsageEvents.Event.MOVE_TO_FOREGROUND) // open up to now
    // The open foreground from now − 10_000 adds about ten seconds up to now, giving 340 or a
    // little more.
    assertTrue(locker.call("getUsageTime", "a") as Long in 340L..345L)
  }
}
