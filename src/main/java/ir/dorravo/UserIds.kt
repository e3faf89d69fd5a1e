/*
 * Types for identifying the user: the identify payload, the automation id state, the listener for
 * the captured user id, and two callbacks for the capture task. The waiter passes the provider's
 * user id to the listener once capture completes; the error callback logs a failure and asks the
 * scheduler to run the task again.
 */
package ir.dorravo

import ir.dorravo.internal.log.Mlog
import ir.dorravo.internal.task.TaskResult

/** What the identify request sends, in this order. */
internal data class IdentificationModel(
    val userId: String,
    val automationUserId: String,
    val customUserId: String,
    val sdkUserId: String,
    val androidAdId: String?,
    val oaid: String?,
    val facebookAttributionId: String?,
    val manufacturer: String?,
    val androidId: String?,
    val model: String?,
    val customAttributes: Map<String, Any>,
)

enum class AutomationUserIdState { EMPTY, VALUED }

fun interface UserIdListener {
    fun onUserIdReceived(userId: String)
}

/** Hands the captured user id to the listener once capture is done. */
internal class UserIdListenerWaiter(
    private val listener: UserIdListener,
    private val userIdProvider: UserIdProvider,
) : () -> Unit {
    /**
     * Reads userId when invoked, not when built, so the listener gets the value as it stands after
     * capture.
     */
    override fun invoke() = listener.onUserIdReceived(userIdProvider.userId)
}

/** A failed identify leaves the ids as they are and has the task tried again later. */
internal class UserIdCaptureErrorCallback(private val result: TaskResult) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Mlog.error.withError(error).log()
        // retry reschedules the same task with its original delay, so a failing identify keeps
        // being tried.
        result.retry()
    }
}
