/*
 * Guards main-thread-only paths by comparing the current thread with the main looper's thread, and
 * writes error-level logs.
 */
package threading

import android.os.Looper
import android.util.Log

object Logger {
    fun checkMainThread() {
        if (!Looper.getMainLooper().isCurrentThread) {
            throw IllegalStateException("Not in application's main thread")
        }
    }

    fun logError(tag: String, message: String) {
        Log.e(tag, message)
    }
}
