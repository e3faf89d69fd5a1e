/*
 * Runs Robolectric tests of UserIdProvider against a local AnalyticsServer on loopback port 48620.
 * Each test seeds shared preferences if it needs to, then calls start, which writes the capture
 * delay, sets up the MetrixInitializer content provider and takes the provider from the
 * CoreComponent that MetrixInternals then holds. Tests either wait on the listener and the
 * server's received list, or pass a one-day delay so that no scheduled capture interferes and
 * drive captureUserId and updateCustomUserId by hand. The @After method closes any server so that
 * the next test can bind the same port again.
 */
package ir.dorravo

import analyticsserver.AnalyticsServer
import android.content.Context
import ir.dorravo.di.CoreComponent
import ir.dorravo.internal.MetrixInitializer
import ir.dorravo.internal.MetrixInternals
import ir.dorravo.internal.task.TaskResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UserIdProviderTest {
  private val app = RuntimeEnvironment.getApplication()
  private val storage = app.getSharedPreferences("dorravo_storage", Context.MODE_PRIVATE)
  private var server: AnalyticsServer? = null

  /** The start, with the capture delay set; the server listens on the manifest's ir.dorravo.SERVER_URL port. */
  private fun start(delayMillis: Long, withServer: Boolean = true): UserIdProvider {
    if (withServer) server = AnalyticsServer(48620)
    // commit, not apply, so the delay is written before the content provider set up next reads its
    // configuration.
    app.getSharedPreferences("dorravo_config", Context.MODE_PRIVATE).edit().putLong("userIdCaptureInitialDelay", delayMillis).commit()
    // Robolectric creates the provider and calls its onCreate here.
    Robolectric.setupContentProvider(MetrixInitializer::class.java)
    return MetrixInternals.getComponent(CoreComponent::class.java)!!.userIdProvider()
  }

  /**
   * The latch gives the listener's write to received a happens-before edge with the read after
   * await; if no id arrives within 10 s, received stays "" and the caller's assertion fails
   * instead of hanging.
   */
  private fun awaitUserId(users: UserIdProvider) = CountDownLatch(1).let { latch ->
    var received = ""
    users.setUserIdListener { received = it; latch.countDown() }
    latch.await(10, TimeUnit.SECONDS)
    received
  }

  /**
   * Polls every 20 ms for up to 10 s; the server adds a request to received before it sends its
   * answer, so the extra 100 ms lets that answer reach the provider before the test reads its ids.
   */
  private fun awaitRequests(count: Int) {
    val deadline = System.currentTimeMillis() + 10_000
    while (server!!.received.size < count && System.currentTimeMillis() < deadline) Thread.sleep(20)
    Thread.sleep(100)
  }

  @After
  fun stopServer() = server?.close() ?: Unit

  @Test
  fun theStartCapturesIdsFromTheServerAndACustomIdCapturesAgain() {
    val users = start(50)
    val userId = awaitUserId(users)
    // single() fails if the start sent more or fewer than one request.
    val request = server!!.received.single()
    assertEquals(users.sdkUserId, request.getString("sdkUserId"))
    assertEquals(userId, users.userId)
    val firstAutomationId = users.automationUserId
    assertTrue(firstAutomationId.isNotEmpty())

    // The attributes are registered first so that they travel with the request that the custom id
    // change sends.
    users.registerUserAttributes(mapOf("plan" to "gold"))
    users.updateCustomUserId("customer-1")
    awaitRequests(2)
    val second = server!!.received[1]
    assertEquals("customer-1", second.getString("customUserId"))
    assertEquals("gold", second.getJSONObject("customAttributes").getString("plan"))
    // The server keys user ids by sdkUserId, so the same SDK id keeps its user id, while the
    // automation id is keyed by user id plus custom id and so changes.
    assertEquals(userId, users.userId)
    assertNotEquals(firstAutomationId, users.automationUserId)
  }

  @Test
  fun anAllZeroAdvertisingIdIsReplacedByARandomSdkUserId() {
    app.getSharedPreferences("advertising_id_stand_in", Context.MODE_PRIVATE).edit()
      .putString("id", "00000000-0000-0000-0000-000000000000").commit()
    // 86_400_000 ms is one day, so no scheduled capture runs during the test and no server is
    // needed.
    val users = start(86_400_000, withServer = false)
    assertNotEquals("00000000-0000-0000-0000-000000000000", users.sdkUserId)
    // fromString throws if sdkUserId is not in UUID form, failing the test.
    UUID.fromString(users.sdkUserId)
  }

  @Test
  fun storedIdsScheduleNoCaptureAndTheListenerIsToldAtOnce() {
    storage.edit().putString("metrix_user_id", "u-1").putString("metrix_automation_user_id", "a-1").commit()
    val users = start(10)
    assertEquals("u-1", awaitUserId(users))
    // 300 ms is well past the 10 ms delay, so an empty list shows that no capture was sent.
    Thread.sleep(300)
    assertTrue(server!!.received.isEmpty())
  }

  @Test
  fun customUserIdChangesOnlyOnARealChange() {
    storage.edit().putString("metrix_user_id", "u-1").putString("metrix_automation_user_id", "a-1").commit()
    val users = start(86_400_000, withServer = false)
    // null to null is no change, so a-1 stays; c-1 is a change and clears the automation id; c-1
    // again after storage holds a-2 is no change and leaves a-2 as read; null clears both.
    users.updateCustomUserId(null)
    assertEquals("a-1", users.automationUserId)
    users.updateCustomUserId("c-1")
    assertEquals(listOf("c-1", ""), listOf(users.customUserId, users.automationUserId))
    storage.edit().putString("metrix_automation_user_id", "a-2").commit()
    users.updateCustomUserId("c-1")
    assertEquals("a-2", users.automationUserId)
    users.updateCustomUserId(null)
    assertEquals(listOf("", ""), listOf(users.customUserId, users.automationUserId))
  }

  @Test
  fun aServerErrorLeavesTheIdsEmptyAndAsksForARetryWhileTheListenerWaits() {
    val users = start(86_400_000, withServer = false)
    var told = false
    users.setUserIdListener { told = true }
    var retried = false
    // The lambda runs when the result is marked for retry, which sets retried.
    val failed = TaskResult { retried = true }
    users.captureUserId(failed)
    assertEquals(TaskResult.Outcome.RETRY, failed.outcome)
    assertTrue(retried)
    assertEquals(listOf("", ""), listOf(users.userId, users.automationUserId))
    assertTrue("the listener waits for a capture", !told)

    // The same port as before, so the next capture reaches a server and succeeds.
    server = AnalyticsServer(48620)
    val captured = TaskResult {}
    users.captureUserId(captured)
    assertEquals(TaskResult.Outcome.SUCCESS, captured.outcome)
    assertTrue(told)
  }
}
