/*
 * Receives selector 21's outcome: the value, or the ExecutionException of a failed future.
 */
package core

/** Handed in by the caller. */
interface Callback2 {
    fun onSuccess(value: Any?)

    fun onFailure(t: Throwable)
}
