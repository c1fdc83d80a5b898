/*
 * An ImageSource that selector 10 hands to an ImageListener.
 */
package capture

import app.camera.ImageSource

class ImageAnalyzer : ImageSource
