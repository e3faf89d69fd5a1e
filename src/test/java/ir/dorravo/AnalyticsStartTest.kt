/*
 * Boots the analytics SDK through its content-provider initializer under Robolectric. It then
 * checks what the registered core component feeds into the device, app and location stamps, how
 * sessions follow activities, and how the config reads stored values. start sets the user id
 * capture delay before initialization and returns the registered CoreComponent.
 */
package ir.dorravo

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import ir.dorravo.di.CoreComponent
import ir.dorravo.internal.MetrixConfig
import ir.dorravo.internal.MetrixException
import ir.dorravo.internal.MetrixInitializer
import ir.dorravo.internal.MetrixInternals
import ir.dorravo.messaging.stamps.AppInfoStamp
import ir.dorravo.messaging.stamps.DeviceInfoStamp
import ir.dorravo.messaging.stamps.LocationInfoStamp
import ir.dorravo.session.SessionStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AnalyticsStartTest {
  private val app = RuntimeEnvironment.getApplication()

  private fun start(): CoreComponent {
    // No capture runs while these tests do.
    app.getSharedPreferences("dorravo_config", Context.MODE_PRIVATE).edit().putLong("userIdCaptureInitialDelay", 86_400_000).commit()
    // Creating the provider runs the initializer, which registers the component that the next line
    // requires to be non-null.
    Robolectric.setupContentProvider(MetrixInitializer::class.java)
    return MetrixInternals.getComponent(CoreComponent::class.java)!!
  }

  @Test
  fun deviceAndAppStampsComeFromTheRegisteredComponentBehindTheDeviceIdGate() {
    val core = start()
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-7")
    val device = DeviceInfoStamp.INSTANCE.collectStampData()
    assertEquals("device", DeviceInfoStamp.INSTANCE.name)
    // androidId stays out while canCollectDeviceIds is false; the advertising id comes straight
    // from the component's DeviceIdHelper.
    assertNull(device["androidId"])
    assertEquals(core.deviceIdHelper().getGoogleAdvertisingInfo()!!.getAdvertisingId(), device["androidAdId"])
    // The screen map carries exactly the six ScreenInfo fields.
    assertEquals(setOf("layoutSize", "width", "height", "density", "orientation", "screenFormat"), (device["screen"] as Map<*, *>).keys)
    core.userConfiguration().canCollectDeviceIds = true
    // Setting the flag on the component's configuration lets the next collect include the id.
    assertEquals("android-7", DeviceInfoStamp.INSTANCE.collectStampData()["androidId"])
    val appStamp = AppInfoStamp.collectStampData()
    assertEquals(app.packageName, appStamp["packageName"])
    assertEquals("2.9.0", appStamp["sdkVersion"])
  }

  @Test
  fun locationStampHasTheAddressAndIsEmptyWithoutALocation() {
    val core = start()
    // Without a location permission GeoUtils returns null, and the stamp is an empty map.
    assertEquals(emptyMap<String, Any>(), LocationInfoStamp.INSTANCE.collectStampData())
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
    // Coarse permission with no cached fix also gives null, so the stamp is still empty.
    assertEquals(emptyMap<String, Any>(), LocationInfoStamp.INSTANCE.collectStampData())
    val location = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 35.7; longitude = 51.4 }
    val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location)
    // The geocoder is reached through the component's GeoUtils field.
    shadowOf(core.geoUtils().geocoder).setFromLocation(listOf(Address(Locale.US).apply { locality = "Tehran"; latitude = 35.7; longitude = 51.4 }))
    val stamp = LocationInfoStamp.INSTANCE.collectStampData()
    assertEquals(35.7, stamp["lat"])
    // The address is nested as its own map, with locality taken from the geocoded Address.
    assertEquals("Tehran", (stamp["address"] as Map<*, *>)["locality"])
  }

  @Test
  fun stampsFailWhenNoComponentIsRegistered() {
    (MetrixInternals::class.java.getDeclaredField("components").apply { isAccessible = true }.get(MetrixInternals) as MutableMap<*, *>).clear()
    assertThrows(MetrixException::class.java) { DeviceInfoStamp.INSTANCE.collectStampData() }
    assertThrows(MetrixException::class.java) { LocationInfoStamp.INSTANCE.collectStampData() }
    assertThrows(MetrixException::class.java) { AppInfoStamp.collectStampData() }
  }

  @Test
  fun sessionsFollowActivitiesAndTellTheListeners() {
    val session = start().session()
    val starts = mutableListOf<SessionStart>()
    val ids = mutableListOf<String>()
    val numbers = mutableListOf<Int>()
    var stops = 0
    session.onSessionStarted().subscribe { starts.add(it) }
    session.onSessionStopped().subscribe { stops++ }
    session.setSessionIdListener { ids.add(it) }
    session.setSessionNumberListener { numbers.add(it) }
    assertTrue("pending until the first session", ids.isEmpty() && numbers.isEmpty())
    // One activity going through start and stop opens session 0 and closes it, as the start count
    // goes from 0 to 1 and back.
    Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
    assertEquals(listOf(0), starts.map { it.sessionNumber })
    assertEquals(listOf(starts[0].sessionId), ids)
    assertEquals(1, stops)
    assertTrue(session.isFirstSession())
    Robolectric.buildActivity(Activity::class.java).setup()
    // A second activity starts session 1, which is never stopped here.
    assertEquals(listOf(0, 1), numbers)
    assertFalse(session.isFirstSession())
    session.setSessionIdListener { ids.add(it) }
    // Setting an id listener again at once receives the current id, so the list ends with the
    // second id twice.
    assertEquals(listOf(starts[0].sessionId, starts[1].sessionId, starts[1].sessionId), ids)
  }

  @Test
  fun settingsReadStoredValuesOrTheirDefaults() {
    val config = MetrixConfig(app)
    // Unset keys read as defaults: a 20_000 ms delay, a one-day update interval, enabled, and 1000
    // pending messages per type.
    assertEquals(20_000L, config.userIdCaptureInitialDelay.toMillis())
    assertEquals(86_400_000L, config.configUpdateInterval.toMillis())
    assertEquals(true, config.sdkEnabled)
    assertEquals(1000, config.maxPendingMessagesPerType)
    app.getSharedPreferences("dorravo_config", Context.MODE_PRIVATE).edit()
      .putLong("userIdCaptureInitialDelay", 150).putBoolean("sdkEnabled", false).putInt("messageCountToTriggerRequest", 3).commit()
    // The MetrixConfig built before the write sees the new values, so each read goes to the
    // preferences instead of a value cached at construction.
    assertEquals(150L, config.userIdCaptureInitialDelay.toMillis())
    assertEquals(false, config.sdkEnabled)
    assertEquals(3, config.messageCountToTriggerRequest)
    // Keys that were not written keep their defaults.
    assertEquals(5_000L, config.newMessageDebounceTimeToTriggerRequest.toMillis())
  }
}
