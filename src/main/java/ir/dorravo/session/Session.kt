/*
 * Gives callers one view of session state: start and stop relays come from SessionProvider, while
 * session id and number come from SessionIdProvider, whose listener lists this class fills.
 */
package ir.dorravo.session

import ir.dorravo.utils.common.rx.Relay

internal class Session(
    private val sessionProvider: SessionProvider,
    private val sessionIdProvider: SessionIdProvider
) {
    /**
     * Number zero or below counts as first, e.g. 0 gives true and 1 gives false.
     */
    fun isFirstSession() = sessionIdProvider.sessionNumber() <= 0

    fun onSessionStarted(): Relay<SessionStart> = sessionProvider.sessionStartedRelay

    fun onSessionStopped(): Relay<SessionStop> = sessionProvider.sessionStoppedRelay

    fun setSessionIdListener(listener: SessionIdListener) {
        sessionIdProvider.sessionIdListeners.add(listener)
        // The listener is registered before this check, so while a session is pending it gets no
        // immediate call and hears only later changes through the provider's list.
        if (!sessionIdProvider.isSessionPending) {
            listener.onSessionIdChanged(sessionIdProvider.sessionId)
        }
    }

    fun setSessionNumberListener(listener: SessionNumberListener) {
        sessionIdProvider.sessionNumberListeners.add(listener)
        if (!sessionIdProvider.isSessionPending) {
            listener.onSessionNumberChanged(sessionIdProvider.sessionNumber())
        }
    }
}
