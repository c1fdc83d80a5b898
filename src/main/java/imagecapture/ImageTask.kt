/*
 * Kind 0 closes the image in finally before running its report, so the callback sees a result only
 * after the image is released, whether or not the write succeeded.
 */
package imagecapture

import app.camera.DispatchTask
import callback.ResultCallback
import capture.ImageException
import capture.ImageProxy
import dispatch.ResultDispatcher
import output.OutputResults
import java.io.File
import java.io.IOException

/**
 * Runs on the handler's executor. Kind 0 saves the [ImageProxy] to the output file and reports
 * the saved path (selector 20) or the failure (selector 19); kind 1 hands the postview bitmap on.
 */
class ImageTask(val handler: InputImageHandler, val input: Any, val kind: Int) : Runnable {
    override fun run() {
        if (kind == 0) {
            val image = input as ImageProxy
            val report = try {
                (handler.callbacks!!.file as File).writeBytes(image.data)
                DispatchTask(handler, 20, OutputResults())
            } catch (e: IOException) {
                // This covers targets that cannot be written, such as a directory, where the write
                // throws an IOException.
                DispatchTask(handler, 19, ImageException("Failed to write the image to the output file", e))
            } finally {
                image.close()
            }
            report.run()
        } else {
            // Kind 1 never touches the file; the input goes to the callback as the result.
            ResultDispatcher.sendResult(input, handler.callbacks!!.callback as ResultCallback)
        }
    }
}
