/*
 * Receives results or exceptions as ResultDispatcher forwards them.
 */
package callback

/** Handed in by the caller. */
interface ResultCallback {
    fun onResult(result: Any?)

    fun onError(e: Exception)
}
