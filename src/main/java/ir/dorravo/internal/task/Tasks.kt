/*
 * The scheduler runs each task after its delay on one daemon thread and hands it a fresh
 * TaskResult. success only records the outcome, while retry records it and schedules the same task
 * again with the same delay.
 */
package ir.dorravo.internal.task

import ir.dorravo.utils.common.Time
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Work that the scheduler runs; it reports through its result. */
internal interface MetrixTask {
    fun perform(result: TaskResult)
}

/** What a task run came to. A retry runs the task again later. */
internal class TaskResult(private val onRetry: () -> Unit) {
    enum class Outcome { SUCCESS, RETRY }

    @Volatile
    var outcome: Outcome? = null
        private set

    fun success() {
        outcome = Outcome.SUCCESS
    }

    fun retry() {
        outcome = Outcome.RETRY
        onRetry()
    }
}

/** Runs tasks one at a time on a background thread; a retried task waits its delay again. */
internal class TaskScheduler {
    /**
     * One thread, so tasks never overlap; a daemon thread, so it does not keep the process alive.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "dorravo-tasks").apply { isDaemon = true } }

    fun scheduleTask(task: MetrixTask, initialDelay: Time) {
        executor.schedule(Runnable {
            // With a 200 ms delay, a task that calls retry runs again 200 ms later, repeating
            // until a run calls success or stops retrying.
            task.perform(TaskResult { scheduleTask(task, initialDelay) })
        }, initialDelay.toMillis(), TimeUnit.MILLISECONDS)
    }
}
