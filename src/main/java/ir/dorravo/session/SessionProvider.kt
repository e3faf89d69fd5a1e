/*
 * Turns activity start and stop callbacks into app-level session events by counting the activities
 * between onActivityStarted and onActivityStopped. The first start opens a session through the id
 * provider and publishes its id and number. The stop that brings the count back to zero publishes
 * the same id with the time spent in the foreground. Only these two callbacks do any work.
 */
package ir.dorravo.session

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import ir.dorravo.utils.common.rx.Relay

data class SessionStart(val sessionId: String, val sessionNumber: Int)

data class SessionStop(val sessionId: String, val durationMillis: Long)

/**
 * A session starts when the first activity of the app comes to the foreground and stops when the
 * last one leaves it.
 */
internal class SessionProvider(private val sessionIdProvider: SessionIdProvider) : Application.ActivityLifecycleCallbacks {
    val sessionStartedRelay = Relay<SessionStart>()
    val sessionStoppedRelay = Relay<SessionStop>()
    private var foregroundActivities = 0
    private var startedAt = 0L

    override fun onActivityStarted(activity: Activity) {
        // Post-increment compares the old count, so only the step from 0 to 1 opens a session; B
        // starting while A is visible just adds to the count.
        if (foregroundActivities++ > 0) return
        startedAt = SystemClock.elapsedRealtime()
        sessionIdProvider.newSession()
        sessionStartedRelay.accept(SessionStart(sessionIdProvider.sessionId, sessionIdProvider.sessionNumber()))
    }

    override fun onActivityStopped(activity: Activity) {
        // Pre-decrement checks the new count: if A stops after B has started, the count is 1, so
        // no stop event comes until B stops too.
        if (--foregroundActivities > 0) return
        sessionStoppedRelay.accept(SessionStop(sessionIdProvider.sessionId, SystemClock.elapsedRealtime() - startedAt))
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
