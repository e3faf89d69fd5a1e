/*
 * Drives the store sign-in module through a host under Robolectric. It covers store detection by
 * the package manager, sign-in results, sign-out, and the chain of fallbacks for opening store
 * pages. installStore fakes the store package at a chosen version code. signIn runs a whole round
 * trip and returns what the promise settled with.
 */
package expo.modules.cafebazaarauth

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import com.farsitel.bazaar.core.BazaarSignIn
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CafeBazaarAuthModuleTest {
  /**
   * JUnit builds a new instance per test, so each test gets a fresh activity and installed module.
   */
  private val app = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val host = AppContext(app, activity)
  private val auth = host.install(CafeBazaarAuthModule())

  /**
   * Clears any stored account so that getLastSignedInAccountAsync starts out null, which the
   * cancelled sign-in test asserts at its end.
   */
  @Before
  fun signedOut() = BazaarSignIn.disconnect(app)

  private fun installStore(versionCode: Long) =
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.farsitel.bazaar"; longVersionCode = versionCode })

  private fun signIn(resultCode: Int, data: Intent?): Any? {
    val promise = auth.callAsync("signInAsync")
    // Runs pending main-looper work so the sign-in launch has happened before it is read below.
    shadowOf(Looper.getMainLooper()).idle()
    val launch = shadowOf(activity).nextStartedActivityForResult
    assertEquals("com.farsitel.bazaar", launch.intent.`package`)
    host.onActivityResult(launch.requestCode, resultCode, data)
    return promise.value
  }

  @Test
  fun storeInstallAndUpdateNeedFollowThePackageManager() {
    assertEquals(false, auth.call("isBazaarInstalled"))
    assertEquals(false, auth.callAsync("isNeededToUpdateBazaar").value)
    // A store at version code 1_000 counts as installed but needing an update; with no package,
    // both checks were false.
    installStore(1_000)
    assertEquals(true, auth.call("isBazaarInstalled"))
    assertEquals(true, auth.callAsync("isNeededToUpdateBazaar").value)
  }

  @Test
  fun signInGivesTheAccountAndSignOutForgetsIt() {
    assertEquals(mapOf("accountId" to "account-1"), signIn(Activity.RESULT_OK, Intent().putExtra("accountId", "account-1")))
    assertEquals(mapOf("accountId" to "account-1"), auth.callAsync("getLastSignedInAccountAsync").value)
    val signOut = auth.callAsync("signOutAsync")
    assertEquals(true, signOut.settled)
    assertNull(auth.callAsync("getLastSignedInAccountAsync").value)
  }

  @Test
  fun cancelledOrDataLessSignInResolvesNull() {
    // All three resolve null and store no account: cancelled even with an account, OK with no
    // intent, and OK without the extra.
    assertNull(signIn(Activity.RESULT_CANCELED, Intent().putExtra("accountId", "account-1")))
    assertNull(signIn(Activity.RESULT_OK, null))
    assertNull(signIn(Activity.RESULT_OK, Intent()))
    assertNull(auth.callAsync("getLastSignedInAccountAsync").value)
  }

  @Test
  fun storePagesFallBackToTheStoreLinkThenTheWebPage() {
    installStore(2_000_000)
    auth.call("showInstallBazaar")
    assertEquals("com.farsitel.bazaar", shadowOf(app).nextStartedActivity.`package`)

    // From here on, an intent that no activity can resolve throws. The installed package has no
    // activities, so its intent fails and the fallbacks run.
    shadowOf(app).checkActivities(true)
    fun handles(scheme: String, packageName: String) = ComponentName(packageName, "$packageName.View").also {
      shadowOf(app.packageManager).addActivityIfNotPresent(it)
      shadowOf(app.packageManager).addIntentFilterForActivity(it,
        IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
    }
    handles("https", "com.example.browser")
    auth.call("showUpdateBazaar")
    // With only an https handler, the store link has no handler either, so the web page opens.
    assertEquals("https://cafebazaar.ir/app/com.farsitel.bazaar", shadowOf(app).nextStartedActivity.dataString)
    handles("bazaar", "com.example.store")
    auth.call("showInstallBazaar")
    // Once the store scheme has a handler, the store link wins over the web page.
    assertEquals("bazaar://details?id=com.farsitel.bazaar", shadowOf(app).nextStartedActivity.dataString)
  }
}
