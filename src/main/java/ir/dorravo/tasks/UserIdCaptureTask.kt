/*
 * Fetches the registered core component and hands the task result to its user id provider, which
 * does the capture and reports through that result. With no component registered it throws
 * MetrixException instead.
 */
package ir.dorravo.tasks

import ir.dorravo.di.CoreComponent
import ir.dorravo.internal.MetrixException
import ir.dorravo.internal.MetrixInternals
import ir.dorravo.internal.task.MetrixTask
import ir.dorravo.internal.task.TaskResult

/** Captures the user ids through the registered core component. */
internal object UserIdCaptureTask : MetrixTask {
    override fun perform(result: TaskResult) {
        val coreComponent = MetrixInternals.getComponent(CoreComponent::class.java)
            ?: throw MetrixException("Error trying to retrieve core component in user id capture")
        coreComponent.userIdProvider().captureUserId(result)
    }
}
