/*
 * Holds the pending callbacks that handled capture results are matched against.
 */
package app.camera

class CaptureRequestListener {
    val pendingCallbacks: HashSet<PendingCallback> = HashSet()
}
