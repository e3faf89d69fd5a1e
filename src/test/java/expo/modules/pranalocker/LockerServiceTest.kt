/*
 * Runs the locker foreground service under Robolectric with usage access and overlay drawing
 * allowed. The shared preferences hold one blocked package and notify and lock values of 5 and 15.
 * startWithAppInFront stores a mode, records a resume of the blocked package half a second ago,
 * starts the service and lets one poll pass. overlay and banner find windows by view id. The tests
 * cover charging use time, the lock overlay, the emergency exit, the reminder banner and restart
 * on boot.
 */
package expo.modules.pranalocker

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LockerServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val prefs = app.getSharedPreferences("prana_locker", Context.MODE_PRIVATE)
  /**
   * A getter, so each call lists the views attached at that moment.
   */
  private val windows get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

  @Before
  fun grantAndBlock() {
    shadowOf(app.getSystemService(AppOpsManager::class.java))
      .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
    ShadowSettings.setCanDrawOverlays(true)
    // commit writes before returning, so the service sees these values as soon as it starts.
    prefs.edit().putStringSet("packages", setOf("com.example.video")).putInt("notify", 5).putInt("lock", 15).commit()
  }

  private fun startWithAppInFront(mode: String): LockerService {
    prefs.edit().putString("mode", mode).commit()
    shadowOf(app.getSystemService(UsageStatsManager::class.java))
      .addEvent("com.example.video", System.currentTimeMillis() - 500, UsageEvents.Event.ACTIVITY_RESUMED)
    return Robolectric.buildService(LockerService::class.java).create().startCommand(0, 1).get().also { poll() }
  }

  /**
   * Advances the main looper's clock by one second and runs the work that falls due in it.
   */
  private fun poll() = ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

  private fun overlay() = windows.firstOrNull { it.findViewById<View>(R.id.locker_content) != null }

  private fun banner() = windows.firstOrNull { it.findViewById<View>(R.id.mindful_banner_message) != null }

  @Test
  fun monitoringChargesTimedUseAndStopsWhenAPermissionIsGone() {
    val service = startWithAppInFront("TIMED")
    assertNotNull(shadowOf(service).lastForegroundNotification)
    assertTrue(LockerService.isRunning())
    Thread.sleep(1_000)
    poll()
    // A real one-second sleep and one poll must charge at least 1_000 ms to the package's elapsed
    // counter.
    assertTrue(prefs.getLong("elapsed:com.example.video", 0) >= 1_000)
    ShadowSettings.setCanDrawOverlays(false)
    poll()
    // Losing overlay permission makes the next poll stop the service by itself.
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun overlayLocksUntilACategoryOpensPranaAndConsumesBack() {
    val service = startWithAppInFront("GATEKEEPER")
    val shown = overlay()!!
    // dispatchKeyEvent returning true means back is consumed and the overlay stays.
    assertTrue(shown.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
    shown.findViewById<View>(R.id.locker_yoga).performClick()
    val destination = shadowOf(app).nextStartedActivity
    assertEquals("prana://locker-destination?category=practice", destination.dataString)
    assertNull(overlay())
    poll()
    assertNull("the launch allowance keeps the app open while Prana starts", overlay())
    // Eight more seconds bring the overlay back, so the allowance is over within nine seconds of
    // the tap.
    ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS)
    assertNotNull(overlay())
    service.onDestroy()
  }

  @Test
  fun theEmergencyExitIsGrantedOncePerReset() {
    startWithAppInFront("GATEKEEPER")
    overlay()!!.findViewById<View>(R.id.locker_emergency).performClick()
    assertNull(overlay())
    assertTrue(prefs.getBoolean("emergency_used", false))
    // After 61 seconds the overlay returns with the exit disabled and labelled as used, and a tap
    // on it leaves the overlay up.
    ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
    val emergency = overlay()!!.findViewById<TextView>(R.id.locker_emergency)
    assertFalse(emergency.isEnabled)
    assertEquals(app.getString(R.string.prana_locker_emergency_used), emergency.text.toString())
    emergency.performClick()
    assertNotNull(overlay())
  }

  @Test
  fun theBannerIsShownOncePerAppAndStartOpensTheExercise() {
    // Five minutes of charged time are preloaded so that the banner is due at the first poll.
    prefs.edit().putLong("elapsed:com.example.video", 5 * 60_000L).commit()
    startWithAppInFront("TIMED")
    val card = banner()!!
    assertTrue(card.findViewById<TextView>(R.id.mindful_banner_message).text.contains("۵"))
    // The notified flag marks the banner as shown for this package; while it stays set, a closed
    // banner does not come back.
    assertTrue(prefs.getBoolean("notified:com.example.video", false))
    card.findViewById<View>(R.id.mindful_banner_close).performClick()
    poll()
    assertNull("shown once for each app", banner())
    // Removing the notified flag lets the next poll show the banner again.
    prefs.edit().remove("notified:com.example.video").commit()
    poll()
    banner()!!.findViewById<View>(R.id.mindful_banner_start).performClick()
    assertEquals("prana://breath", shadowOf(app).nextStartedActivity.dataString)
    prefs.edit().remove("notified:com.example.video").commit()
    poll()
    assertNotNull(banner())
    // The banner shown after the last reset is left untouched for 16 seconds before the check.
    ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS)
    shadowOf(Looper.getMainLooper()).idle()
    assertNull("auto-dismissed", banner())
  }

  @Test
  fun bootDropsEmergencyGrantsAndRestartsAnActiveMode() {
    // An emergency grant and an active mode are stored before a simulated boot.
    prefs.edit().putString("mode", "TIMED").putLong("emergency:com.example.video", 1).commit()
    BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
    assertFalse(prefs.contains("emergency:com.example.video"))
    assertEquals(ComponentName(app, LockerService::class.java), shadowOf(app).nextStartedService.component)
    ShadowSettings.setCanDrawOverlays(false)
    BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
    // Without overlay permission, the receiver starts no service.
    assertNull(shadowOf(app).nextStartedService)
  }
}
