/*
 * Pairs a minimum sequence with a completer; with sequence 5, result ids 3 and 4 leave it pending,
 * while 5 or any later id completes it.
 */
package app.camera

import android.hardware.camera2.TotalCaptureResult
import concurrent.Completer

class PendingCallback(val sequence: Long, val completer: Completer<Any?>) {
    /** Sets the completer to [result] and is true once the result reaches [sequence]. */
    fun matches(result: TotalCaptureResult): Boolean {
        if (result.sequenceId < sequence) {
            return false
        }
        completer.set(result)
        return true
    }
}
