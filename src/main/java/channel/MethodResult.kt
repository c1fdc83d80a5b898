/*
 * Receives a call's reply; ConvertTask.reply delivers it on the main looper.
 */
package channel

/** Handed in by the caller. */
fun interface MethodResult {
    fun success(result: Any?)
}
