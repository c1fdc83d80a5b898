/*
 * Holds pending capture states; selector 18 removes the one it is given.
 */
package imagecapture

class CaptureStateSet {
    val pending: MutableCollection<CaptureState> = HashSet()
}
