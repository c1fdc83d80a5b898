/*
 * Per-capture flags: aborted drops selectors 14 to 17, and selector 15 fails until captureSignal
 * is set.
 */
package imagecapture

import concurrent.Completer

class CaptureState(val handler: InputImageHandler) {
    var aborted: Boolean = false

    /** Set by the caller when the image is captured. */
    val captureSignal: Completer<Any?> = Completer()

    var finished: Boolean = false
        private set

    fun finish() {
        finished = true
    }
}
