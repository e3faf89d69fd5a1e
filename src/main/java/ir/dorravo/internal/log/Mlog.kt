/*
 * Logs under the one tag "Dorravo": debug puts a sub-tag in brackets and appends name=value pairs,
 * and error builds an entry that prints the attached throwable's stack trace at ERROR level.
 */
package ir.dorravo.internal.log

import android.util.Log

object Mlog {
    private const val TAG = "Dorravo"

    /**
     * A getter, so each use builds a fresh Entry and an attached error is never shared between
     * calls.
     */
    val error get() = Entry(Log.ERROR)

    fun debug(tag: String, message: String, vararg data: Pair<String, Any?>) {
        Log.d(TAG, "[$tag] $message ${data.joinToString { "${it.first}=${it.second}" }}")
    }

    class Entry(private val level: Int) {
        private var error: Throwable? = null

        fun withError(error: Throwable) = apply { this.error = error }

        fun log() {
            Log.println(level, TAG, Log.getStackTraceString(error))
        }
    }
}
