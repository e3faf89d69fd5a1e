/*
 * Runs three modules under Robolectric the way their host would, printing each result. The locker
 * test first shows permissions as denied, then grants usage access and overlays, adds a launchable
 * package, blocks it, starts the locker service by hand and lets the main looper run before
 * reading health, usage and diagnostics. The store test checks store presence and completes
 * sign-ins by returning activity results through the host. The analytics test starts a local
 * server, runs the core's start provider, collects the stamps, drives one activity through a
 * session and waits until the server has seen two requests.
 */
package example

import analyticsserver.AnalyticsServer
import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import expo.modules.cafebazaarauth.CafeBazaarAuthModule
import expo.modules.kotlin.AppContext
import expo.modules.pranalocker.LockerService
import expo.modules.pranalocker.PranaLockerModule
import ir.dorravo.UserIdListener
import ir.dorravo.di.CoreComponent
import ir.dorravo.internal.MetrixInitializer
import ir.dorravo.internal.MetrixInternals
import ir.dorravo.messaging.stamps.AppInfoStamp
import ir.dorravo.messaging.stamps.DeviceInfoStamp
import ir.dorravo.messaging.stamps.LocationInfoStamp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Plays the Expo host's part over the Robolectric app (the Android host) and prints each result. */
@RunWith(RobolectricTestRunner::class)
class Example {
  /**
   * The Robolectric application shared by all three tests; every system service and shadow below
   * is taken from it.
   */
  private val app: Application = RuntimeEnvironment.getApplication()

  @Test
  fun pranaLocker() {
    val locker = AppContext(app).install(PranaLockerModule())
    val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
    // MODE_DEFAULT first, so the first getPermissions sees usage access as not granted:
    // LockerPermissions.usageAllowed accepts only MODE_ALLOWED.
    appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_DEFAULT)
    println("getPermissions -> ${locker.call("getPermissions")}")
    // The user grants usage access and the overlay permission in settings.
    appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
    ShadowSettings.setCanDrawOverlays(true)
    // Puts the package in the package manager with a MAIN/LAUNCHER activity before it is blocked.
    installLauncherApp("com.example.video")
    locker.call("setDiagnosticsEnabled", true)
    println("getPermissions -> ${locker.call("getPermissions")}")
    // The app list can be long, so only its first 200 characters are printed.
    println("getInstalledApps -> ${locker.callAsync("getInstalledApps").value.toString().take(200)}...")
    locker.call("setBlockedPackages", listOf("com.example.video"))
    locker.call("setCustomLimits", 5, 15)
    locker.call("setLockerMode", "GATEKEEPER")
    println("getConfig -> ${locker.call("getConfig")}")
    // Prints the next service start recorded by the shadow application, or null if none was asked
    // for.
    println("started service -> ${shadowOf(app).nextStartedService}")
    shadowOf(app.getSystemService(UsageStatsManager::class.java))
      .addEvent("com.example.video", System.currentTimeMillis() - 45_000, UsageEvents.Event.ACTIVITY_RESUMED)
    // Builds the service outside the module and runs onCreate, then onStartCommand with flags 0
    // and start id 1.
    val service = Robolectric.buildService(LockerService::class.java).create().startCommand(0, 1).get()
    // Each call advances the main looper's clock by one second and runs what became due, so work
    // posted up to three seconds ahead runs.
    repeat(3) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) }
    println("getHealth -> ${locker.call("getHealth")}")
    println("getUsageTime(com.example.video) -> ${locker.call("getUsageTime", "com.example.video")} s")
    (locker.call("getDiagnostics") as Map<*, *>).let { diagnostics ->
      println("getDiagnostics events -> ${(diagnostics["events"] as List<*>).reversed().joinToString("\n  ", "\n  ")}")
    }
    locker.call("setExerciseStatus", true)
    println("after setExerciseStatus(true): getConfig -> ${locker.call("getConfig")}")
    // The controller never destroys the service, so it is torn down by hand at the end.
    service.onDestroy()
  }

  @Test
  fun cafeBazaarAuth() {
    // A created, started and resumed activity, which the host needs so the module can start
    // activities for a result.
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val host = AppContext(app, activity)
    val auth = host.install(CafeBazaarAuthModule())
    println("isBazaarInstalled -> ${auth.call("isBazaarInstalled")}")
    // Installs a package under the store's package name, with a long version code set, so the
    // second isBazaarInstalled sees the store.
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.farsitel.bazaar"; longVersionCode = 1_500_000 })
    println("isBazaarInstalled (store installed) -> ${auth.call("isBazaarInstalled")}")
    println("isNeededToUpdateBazaar -> ${auth.callAsync("isNeededToUpdateBazaar").value}")
    // Starts the sign-in call, idles the main looper so the module's posted work starts the store
    // screen, then returns the given result under that screen's request code and reads the settled
    // promise.
    fun signIn(resultCode: Int, result: Intent?): Any? {
      val promise = auth.callAsync("signInAsync")
      shadowOf(Looper.getMainLooper()).idle()
      val started = shadowOf(activity).nextStartedActivityForResult
      println("  the store's sign-in screen was asked for: ${started.intent}")
      // The request code must be the one the module used, or the host cannot route the result back
      // to the pending sign-in.
      host.onActivityResult(started.requestCode, resultCode, result)
      return promise.value
    }
    println("signInAsync -> ${signIn(Activity.RESULT_OK, Intent().putExtra("accountId", "bazaar-account-7"))}")
    println("getLastSignedInAccountAsync -> ${auth.callAsync("getLastSignedInAccountAsync").value}")
    println("signOutAsync -> ${auth.callAsync("signOutAsync").value}")
    println("getLastSignedInAccountAsync -> ${auth.callAsync("getLastSignedInAccountAsync").value}")
    // A cancelled sign-in, with no result intent at all.
    println("signInAsync, cancelled -> ${signIn(Activity.RESULT_CANCELED, null)}")
    auth.call("showUpdateBazaar")
    println("showUpdateBazaar opened -> ${shadowOf(app).nextStartedActivity}")
  }

  @Test
  fun analytics() {
    // A local analytics server on port 48620; use closes it when the block ends, even on failure.
    AnalyticsServer(48620).use { server ->
      // A short capture delay, through the setting that userIdCaptureInitialDelay reads.
      app.getSharedPreferences("dorravo_config", Context.MODE_PRIVATE).edit().putLong("userIdCaptureInitialDelay", 200).commit()
      // Runs MetrixInitializer.onCreate, which builds the core component and registers it; the
      // manifest meta-data must carry the server address, or startup throws.
      Robolectric.setupContentProvider(MetrixInitializer::class.java)
      // getComponent returns null when nothing is registered, so this fails at once if the
      // provider did not start.
      val core = MetrixInternals.getComponent(CoreComponent::class.java)!!
      // Opens the device-id gate, so imei, androidId and macAddress are read instead of being sent
      // as null.
      core.userConfiguration().canCollectDeviceIds = true
      shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
      val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.7; longitude = 51.4; time = System.currentTimeMillis() }
      shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
      // The geocoder shadow returns this one address for any lookup.
      shadowOf(core.geoUtils().geocoder).setFromLocation(listOf(Address(Locale.US).apply { locality = "Tehran"; countryCode = "IR"; latitude = 35.7; longitude = 51.4 }))
      println("device stamp -> ${DeviceInfoStamp.INSTANCE.collectStampData()}")
      println("location stamp -> ${LocationInfoStamp.INSTANCE.collectStampData()}")
      println("app stamp -> ${AppInfoStamp.collectStampData()}")

      val session = core.session()
      println("isFirstSession -> ${session.isFirstSession()}")
      // Subscribed before the activity runs, so both the start and the stop of its session are
      // printed.
      session.onSessionStarted().subscribe { println("session started -> $it") }
      session.onSessionStopped().subscribe { println("session stopped -> $it") }
      session.setSessionIdListener { println("session id listener -> $it") }
      session.setSessionNumberListener { println("session number listener -> $it") }
      // SessionProvider is registered for activity lifecycle callbacks, so resuming, pausing and
      // stopping this activity drives the session.
      Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
      println("isFirstSession -> ${session.isFirstSession()}")

      val users = core.userIdProvider()
      // Released by the user id listener; await gives up after 10 s rather than hanging.
      val captured = CountDownLatch(1)
      users.setUserIdListener(UserIdListener { println("user id listener -> $it"); captured.countDown() })
      captured.await(10, TimeUnit.SECONDS)
      users.registerUserAttributes(mapOf("plan" to "gold"))
      users.updateCustomUserId("customer-42")
      val deadline = System.currentTimeMillis() + 10_000
      // Polls every 50 ms until the server holds two requests or 10 s have passed, then pauses a
      // further 200 ms before the ids are read.
      while (server.received.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(50)
      Thread.sleep(200)
      println("after updateCustomUserId: userId=${users.userId} automationUserId=${users.automationUserId} customUserId=${users.customUserId}")
      // last() throws if the server received nothing.
      println("the server received customAttributes -> ${server.received.last().getJSONObject("customAttributes")}")
    }
  }

  /**
   * Adds an activity named package.Main with a MAIN/LAUNCHER filter, unless that component is
   * already present.
   */
  private fun installLauncherApp(packageName: String) {
    val component = ComponentName(packageName, "$packageName.Main")
    val packages = shadowOf(app.packageManager)
    packages.addActivityIfNotPresent(component)
    packages.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
  }
}
