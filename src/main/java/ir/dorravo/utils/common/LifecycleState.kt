/*
 * One-shot gate: a callback passed to wait runs at once if complete has already happened,
 * otherwise it is queued and run by complete. A ReentrantLock guards the flag and the queue, and
 * callbacks are always invoked outside the lock.
 */
package ir.dorravo.utils.common

import ir.dorravo.internal.log.Mlog
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class LifecycleState {

    @Volatile
    var isCompleted = false
        private set

    private val lock = ReentrantLock()
    private val pendingCallbacks = arrayListOf<() -> Unit>()

    fun complete() {
        // Copying and clearing under the lock lets callbacks run unlocked, so a callback that
        // calls wait sees the completed flag and runs directly.
        val pendingCalls = lock.withLock {
            // Repeat calls return early, so queued callbacks run only once.
            if (isCompleted) {
                return
            }
            isCompleted = true
            pendingCallbacks.toList().apply {
                pendingCallbacks.clear()
            }
        }
        pendingCalls.forEach {
            // A throwing callback is logged and the remaining callbacks still run.
            try {
                it()
            } catch (t: Throwable) {
                Mlog.error.withError(t).log()
            }
        }
    }

    fun wait(todo: () -> Unit) {
        // The decision is made under the lock, so a wait racing complete is either queued before
        // the snapshot or sees the flag set.
        lock.withLock {
            if (isCompleted) {
                true
            } else {
                pendingCallbacks.add(todo)
                false
            }
        }.run {
            if (this) {
                todo()
            }
        }
    }
}
