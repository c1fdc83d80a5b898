/*
 * Notified with an image source, as selectors 8 and 10 do.
 */
package core

import app.camera.ImageSource

/** Handed in by the caller. */
fun interface ImageListener {
    fun onImageAvailable(source: ImageSource)
}
