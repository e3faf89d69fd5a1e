/*
 * Keeps the current session id in memory and the session number in preferences. newSession makes a
 * fresh UUID, adds one to the number, clears the pending flag, then notifies id listeners and then
 * number listeners.
 */
package ir.dorravo.session

import android.content.SharedPreferences
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

fun interface SessionIdListener {
    fun onSessionIdChanged(sessionId: String)
}

fun interface SessionNumberListener {
    fun onSessionNumberChanged(sessionNumber: Int)
}

/**
 * The current session's id and the persisted session number: -1 before the first session, 0 in
 * it. A session is pending until the first one of this process starts.
 */
internal class SessionIdProvider(private val prefs: SharedPreferences) {
    /**
     * Copy-on-write lists, so listeners can be added while newSession is notifying.
     */
    val sessionIdListeners = CopyOnWriteArrayList<SessionIdListener>()
    val sessionNumberListeners = CopyOnWriteArrayList<SessionNumberListener>()

    @Volatile
    var sessionId = ""
        private set

    @Volatile
    var isSessionPending = true
        private set

    /**
     * -1 when no number has been stored yet.
     */
    fun sessionNumber() = prefs.getInt("session_number", -1)

    fun newSession() {
        sessionId = UUID.randomUUID().toString()
        // The first session ever turns -1 into 0 and the next one turns 0 into 1; apply updates
        // the in-memory value at once, so the read below already sees the new number.
        prefs.edit().putInt("session_number", sessionNumber() + 1).apply()
        isSessionPending = false
        // Listeners run on the calling thread, after the id, number and flag are all updated.
        sessionIdListeners.forEach { it.onSessionIdChanged(sessionId) }
        sessionNumberListeners.forEach { it.onSessionNumberChanged(sessionNumber()) }
    }
}
