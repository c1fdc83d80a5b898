/*
 * Records closing, so callers can check that every image was closed.
 */
package capture

/** An encoded image. */
class ImageProxy(val data: ByteArray) {
    var closed: Boolean = false
        private set

    fun close() {
        closed = true
    }
}
