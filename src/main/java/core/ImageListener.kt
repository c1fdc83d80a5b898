package core

import app.camera.ImageSource

/** Handed in by the caller. */
interface ImageListener {
    fun onImageAvailable(source: ImageSource)
}
