/*
 * Keeps a foreground service that polls UsageStatsManager while enforcing a mode read from the
 * "prana_locker" preferences. Each poll replays ACTIVITY_RESUMED and ACTIVITY_PAUSED events in
 * time order to track the foreground app, and counts interactive time spent in monitored packages.
 * It then chooses between hiding everything, showing a MindfulBanner, or showing a LockerOverlay.
 * Deduplication state, the foreground package, lastPoll and generation carry over between polls.
 * For each event, time up to that event is credited to the old foreground before the event changes
 * it. Preference changes and screen-off broadcasts wake or adjust the loop, and LockerState.lock
 * serializes read-modify-write preference updates.
 */
package expo.modules.pranalocker

import android.app.KeyguardManager
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings

/** Foreground service that polls usage events and enforces the configured mode. */
class LockerService : Service() {
  companion object {
    @Volatile private var isRunning = false
    fun isRunning(): Boolean = isRunning
  }

  /**
   * The tick loop is posted here, so polling state is touched on the main thread.
   */
  private val handler = Handler(Looper.getMainLooper())
  private val prefs by lazy { getSharedPreferences("prana_locker", MODE_PRIVATE) }
  private val notifications by lazy { LockerNotifications(this) }
  private val banner by lazy { MindfulBanner(this) }
  private val overlay by lazy {
    LockerOverlay(
      this,
      onLaunchPrana = { pkg ->
        // Exit into Prana: allow eight seconds for the launch to arrive.
        launchingFromPackage = pkg
        launchDeadline = SystemClock.elapsedRealtime() + 8_000
        launchStartedAt = System.currentTimeMillis()
      },
      onEmergency = { pkg ->
        synchronized(LockerState.lock) {
          // Returns the commit result when the pass is granted, or false when "emergency_used" is
          // already set. In this class that flag is only ever set, so one 60-second pass (on the
          // elapsedRealtime clock) is granted. poll checks the pass before showing the overlay.
          if (!prefs.getBoolean("emergency_used", false)) {
            prefs.edit()
              .putBoolean("emergency_used", true)
              .putLong("emergency:$pkg", SystemClock.elapsedRealtime() + 60_000)
              .commit()
          } else false
        }
      },
    )
  }
  /**
   * Maps each event key to its timestamp. Entries older than 20 s are pruned each poll, which
   * still covers the 10 s look-back of the query window.
   */
  private val seenEvents = mutableMapOf<String, Long>()
  /**
   * Events older than this are rejected, so the foreground is only ever rebuilt in time order.
   */
  private var latestEventTime = 0L
  /**
   * Holds the last logged decision with elapsed seconds masked, so unchanged decisions are not
   * logged again.
   */
  private var lastDiagnosticDecision = ""
  private var lastDiagnosticHeartbeat = 0L

  private val screenReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // Turning the screen off cancels any pending exit into Prana and drops the banner.
      if (intent.action == Intent.ACTION_SCREEN_OFF) {
        launchingFromPackage = null
        banner.hide()
      }
    }
  }

  private val stateListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
    if (key in setOf("mode", "packages", "completed", "resetGeneration")) {
      handler.removeCallbacks(tick)
      handler.post(tick)
    }
  }

  private val tick = object : Runnable {
    override fun run() {
      // The error is logged and rethrown, so a poll failure still crashes instead of silently
      // stopping the loop.
      try { poll() } catch (error: RuntimeException) {
        LockerDiagnostics.log(this@LockerService, "error", "poll: ${error.javaClass.simpleName}: ${error.message}")
        throw error
      }
      val mode = prefs.getString("mode", "OFF")
      // When mode is OFF the chain is not rescheduled. In that case poll has already called
      // stopSelf.
      if (mode != "OFF") {
        val interactive = (getSystemService(POWER_SERVICE) as PowerManager).isInteractive
        handler.postDelayed(this, if (interactive) 1_000 else 5_000)
      }
    }
  }

  override fun onBind(intent: Intent?) = null

  override fun onCreate() {
    super.onCreate()
    startForeground(7410, notifications.foreground())
    isRunning = true
    LockerDiagnostics.log(this, "service", "created; foreground notification started")
    // Starting lastPoll at creation time means the first poll accounts only from now.
    lastPoll = System.currentTimeMillis()
    lastInteractive = (getSystemService(POWER_SERVICE) as PowerManager).isInteractive
    generation = prefs.getLong("resetGeneration", 0L)
    prefs.registerOnSharedPreferenceChangeListener(stateListener)
    val screenFilter = IntentFilter(Intent.ACTION_SCREEN_OFF)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(screenReceiver, screenFilter, Context.RECEIVER_NOT_EXPORTED)
    else registerReceiver(screenReceiver, screenFilter)

    // Seed replay state so the first interval has a foreground app.
    val usageManager = getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager
    // The last minute of events is replayed so foreground is known before the first tick.
    val initialEvents = usageManager.queryEvents(lastPoll - 60_000, lastPoll)
    val initialEvent = UsageEvents.Event()
    while (initialEvents.hasNextEvent()) {
      initialEvents.getNextEvent(initialEvent)
      recordEvent(initialEvent)
    }
    handler.post(tick)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    LockerDiagnostics.log(this, "service", "start command; flags=$flags; restart=${intent == null}")
    // A restarted service receives a null intent.
    val canEnforce = prefs.getString("mode", "OFF") != "OFF" &&
      LockerPermissions.usageAllowed(this) && Settings.canDrawOverlays(this)
    // Without the mode or either permission, the service stops and asks not to be restarted.
    // Otherwise START_STICKY lets the system restart it with a null intent.
    if (!canEnforce) {
      stopSelf(startId)
      return START_NOT_STICKY
    }
    return START_STICKY
  }

  /**
   * A pause clears foreground only if it names the current app. For example, after A resumes then
   * B resumes, a late pause from A leaves B in place.
   */
  private fun updateForeground(event: UsageEvents.Event) {
    if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
      // Moving directly into Prana after an authorized exit consumes the
      // launch allowance.
      if (launchingFromPackage != null && event.packageName == packageName &&
        event.timeStamp >= launchStartedAt) launchingFromPackage = null
      // sessionMillis restarts whenever a different package comes to the front.
      if (foreground != event.packageName) sessionMillis = 0
      foreground = event.packageName
    } else if (event.eventType == UsageEvents.Event.ACTIVITY_PAUSED && event.packageName == foreground) {
      foreground = null
      sessionMillis = 0
    }
  }

  /**
   * Returns false for other event types, for duplicates and for events older than latestEventTime,
   * leaving state untouched.
   */
  private fun recordEvent(event: UsageEvents.Event): Boolean {
    if (event.eventType != UsageEvents.Event.ACTIVITY_RESUMED &&
      event.eventType != UsageEvents.Event.ACTIVITY_PAUSED
    ) return false
    val key = "${event.timeStamp}:${event.eventType}:${event.packageName}:${event.className}"
    if (seenEvents.containsKey(key) || event.timeStamp < latestEventTime) return false
    seenEvents[key] = event.timeStamp
    latestEventTime = event.timeStamp
    val packages = prefs.getStringSet("packages", emptySet()) ?: emptySet()
    if (event.packageName == packageName || packages.contains(event.packageName)) {
      val action = if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) "resumed" else "paused"
      // Clamped at zero in case an event is stamped ahead of the wall clock.
      val delayMs = (System.currentTimeMillis() - event.timeStamp).coerceAtLeast(0)
      LockerDiagnostics.log(this, "usage", "$action; package=${event.packageName}; delayMs=$delayMs")
    }
    updateForeground(event)
    return true
  }

  private var foreground: String? = null
  private var launchingFromPackage: String? = null
  private var launchDeadline = 0L
  private var launchStartedAt = 0L
  private var sessionMillis = 0L
  private var lastPoll = 0L
  private var lastInteractive = false
  private var generation = 0L

  private fun poll() {
    if (prefs.getString("mode", "OFF") == "OFF" ||
      !Settings.canDrawOverlays(this) || !LockerPermissions.usageAllowed(this)) {
      LockerDiagnostics.log(this, "service", "stopping: disabled or required permission missing")
      banner.hide(); overlay.hide(); stopSelf(); return
    }
    val now = System.currentTimeMillis()
    if (LockerDiagnostics.enabled(this) && now - lastDiagnosticHeartbeat >= 30_000) {
      LockerDiagnostics.log(this, "heartbeat", "service polling; mode=${prefs.getString("mode", "OFF")}")
      lastDiagnosticHeartbeat = now
    }
    // Time counts as interactive only when the screen is on and the keyguard is unlocked.
    val interactive = (getSystemService(POWER_SERVICE) as PowerManager).isInteractive &&
      !(getSystemService(KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
    val currentGeneration = prefs.getLong("resetGeneration", 0L)
    if (currentGeneration != generation) {
      banner.hide()
    }
    // Time is credited only if the device was interactive at both this poll and the last, no reset
    // happened in between, and the clock did not move backwards. Without this, a screen-off gap
    // would be counted as usage.
    val sessionContinuous = interactive && lastInteractive && currentGeneration == generation && now >= lastPoll

    val packages = prefs.getStringSet("packages", emptySet()) ?: emptySet()
    val usageDelta = mutableMapOf<String, Long>()
    var accountedUntil = lastPoll

    // Credits the gap since accountedUntil to the current foreground, capped at 2 s per call. For
    // example, accountedUntil=1000 and upTo=4500 gives a delta of 2000, not 3500.
    fun account(upTo: Long) {
      val pkg = foreground
      val delta = (upTo - accountedUntil).coerceIn(0, 2_000L)
      if (sessionContinuous && pkg != null && packages.contains(pkg)) {
        usageDelta[pkg] = (usageDelta[pkg] ?: 0L) + delta
        sessionMillis += delta
      }
      accountedUntil = upTo.coerceAtLeast(accountedUntil)
    }

    val usageManager = getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager
    // Query slightly before the last poll to catch events delivered late.
    val events = usageManager.queryEvents((lastPoll - 10_000).coerceAtLeast(0), now)
    val event = UsageEvents.Event()
    while (events.hasNextEvent()) {
      events.getNextEvent(event)
      if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED || event.eventType == UsageEvents.Event.ACTIVITY_PAUSED) {
        // Skip events already seen or older than the newest recorded one.
        val key = "${event.timeStamp}:${event.eventType}:${event.packageName}:${event.className}"
        // This is the same check recordEvent makes, done first so skipped events do not advance
        // accounting.
        if (seenEvents.containsKey(key) || event.timeStamp < latestEventTime) continue
        // Time up to the event is credited before recordEvent switches the foreground. The event
        // time is clamped into [accountedUntil, now].
        account(event.timeStamp.coerceIn(accountedUntil, now.coerceAtLeast(accountedUntil)))
        recordEvent(event)
      }
    }
    seenEvents.entries.removeAll { it.value < now - 20_000 }
    // Credits the tail from the last event to now.
    account(now.coerceAtLeast(accountedUntil))
    lastPoll = now
    lastInteractive = interactive
    generation = currentGeneration

    // Only TIMED mode stores elapsed time. Deltas are dropped if resetGeneration changed after it
    // was read at the start of this poll.
    if (prefs.getString("mode", "OFF") == "TIMED" && usageDelta.isNotEmpty()) {
      synchronized(LockerState.lock) {
        // Skip the update if a reset happened since this poll started.
        if (prefs.getLong("resetGeneration", 0L) == currentGeneration) {
          val editor = prefs.edit()
          usageDelta.forEach { (pkg, delta) ->
            editor.putLong("elapsed:$pkg", prefs.getLong("elapsed:$pkg", 0L) + delta)
          }
          editor.apply()
        }
      }
    }

    val topPackage = foreground
    // Expire the exit allowance once its deadline passes.
    if (launchingFromPackage != null && SystemClock.elapsedRealtime() >= launchDeadline) launchingFromPackage = null
    // The banner is dismissed once the screen is inactive or another app is on top.
    if (banner.showingPackage != null && (!interactive || banner.showingPackage != topPackage)) {
      LockerDiagnostics.log(this, "banner", "dismiss: screen inactive or foreground changed")
      banner.hide()
    }
    if (!interactive || topPackage == null || !packages.contains(topPackage)) {
      decision("inactive or unmonitored; interactive=$interactive")
      banner.hide(); overlay.hide(); return
    }
    if (topPackage == launchingFromPackage) {
      // The monitored app is handing over to Prana; don't lock it meanwhile.
      decision("transition to Prana; package=$topPackage")
      banner.hide(); overlay.hide(); return
    }

    val mode = prefs.getString("mode", "OFF")
    val elapsed = prefs.getLong("elapsed:$topPackage", 0L)
      // GATEKEEPER locks until "completed" is set. TIMED locks once elapsed reaches "lock"
      // minutes; the default 20 gives 1,200,000 ms.
      val locked = (mode == "GATEKEEPER" && !prefs.getBoolean("completed", false)) ||
        (mode == "TIMED" && elapsed >= prefs.getInt("lock", 20) * 60_000L)
    decision("package=$topPackage; mode=$mode; elapsedSec=${elapsed / 1000}; locked=$locked; emergency=${SystemClock.elapsedRealtime() < prefs.getLong("emergency:$topPackage", 0)}")
    if (mode != "TIMED" || locked) {
      if (banner.showingPackage != null) { LockerDiagnostics.log(this, "banner", "dismiss: mode changed or lock threshold reached"); banner.hide() }
    }
    // The banner appears once per package, at "notify" minutes (default 10, i.e. 600,000 ms), and
    // only before the lock threshold.
    if (mode == "TIMED" && !locked && elapsed >= prefs.getInt("notify", 10) * 60_000L &&
      !prefs.getBoolean("notified:$topPackage", false) &&
      banner.show(topPackage, prefs.getInt("notify", 10))) {
      // Mark as notified only if the banner was actually shown.
      prefs.edit().putBoolean("notified:$topPackage", true).apply()
    }

    // An emergency pass suspends the overlay until its stored elapsedRealtime deadline.
    if (!locked || (SystemClock.elapsedRealtime() <
      prefs.getLong("emergency:$topPackage", 0L))) { overlay.hide(); return }
    overlay.show(topPackage)
  }

  /**
   * Logs a decision only when it differs from the last one once elapsed seconds are masked. For
   * example, "elapsedSec=61" and "elapsedSec=62" count as the same decision.
   */
  private fun decision(value: String) {
    if (!LockerDiagnostics.enabled(this)) { lastDiagnosticDecision = ""; return }
    val stable = value.replace(Regex("elapsedSec=\\d+"), "elapsedSec=*")
    if (stable == lastDiagnosticDecision) return
    lastDiagnosticDecision = stable
    LockerDiagnostics.log(this, "decision", value)
  }

  override fun onDestroy() {
    LockerDiagnostics.log(this, "service", "destroyed")
    isRunning = false
    prefs.unregisterOnSharedPreferenceChangeListener(stateListener)
    unregisterReceiver(screenReceiver)
    // Removing the callback ends the tick chain, so no poll runs after teardown.
    handler.removeCallbacks(tick)
    banner.hide()
    overlay.hide()
    super.onDestroy()
  }
}
