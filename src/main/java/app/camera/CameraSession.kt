/*
 * nextSequence pre-increments, so a new session numbers its requests 1, 2, 3; handleResult blocks
 * until the holder's future completes.
 */
package app.camera

class CameraSession(val listener: CaptureRequestListener) {
    private var sequence: Long = 0

    fun nextSequence(): Long = ++sequence

    /** Hands the holder's capture result to the listener's pending callbacks. */
    fun handleResult(holder: ResultHolder) {
        DispatchTask(listener, 1, holder.value).run()
    }
}
