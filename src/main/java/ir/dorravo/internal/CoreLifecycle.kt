/*
 * Tracks two facts others depend on: whether user-id capture has finished, as a LifecycleState
 * that work can wait on, and the automation user id state, EMPTY until set.
 */
package ir.dorravo.internal

import ir.dorravo.AutomationUserIdState
import ir.dorravo.utils.common.LifecycleState

/** The core's lifecycle steps that others wait for. */
internal class CoreLifecycle {
    private val userIdCapture = LifecycleState()

    @Volatile
    var automationUserIdState = AutomationUserIdState.EMPTY
        private set

    fun userIdCaptured() = userIdCapture.complete()

    fun automationUserIdCaptured(state: AutomationUserIdState) {
        automationUserIdState = state
    }

    fun waitForUserIdCapture(todo: () -> Unit) = userIdCapture.wait(todo)
}
