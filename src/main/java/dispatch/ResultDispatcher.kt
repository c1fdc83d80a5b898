/*
 * Calls the matching ResultCallback method on the caller's thread, with no wrapping.
 */
package dispatch

import callback.ResultCallback

object ResultDispatcher {
    fun sendResult(result: Any?, callback: ResultCallback) {
        callback.onResult(result)
    }

    fun sendError(e: Exception, callback: ResultCallback) {
        callback.onError(e)
    }
}
