/*
 * Exercises notification parsing, two selector dispatches and an image conversion the way callers
 * would, and prints each outcome.
 */
package example

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import app.camera.DispatchTask
import app.camera.FetchHandler
import app.notification.NotificationParams
import channel.MethodCall
import channel.MethodResult
import concurrent.Completer
import converter.ConvertTask
import core.ObservedResult
import messaging.ValueProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tasks.TaskSource
import java.io.ByteArrayOutputStream

/** Uses the library as its callers do and prints what comes back; it asserts nothing. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Example {
    @Test
    fun run() {
        val message = Bundle()
        // Stored under the old key form, yet read below through the gcm.n. name.
        message.putString("gcm.notification.title", "Photo saved")
        message.putString("gcm.n.light_settings", "[\"#00FF00\",500,1000]")
        // Four timings; a single one would make getVibrateTimings return null.
        message.putString("gcm.n.vibrate_timings", "[0,200,100,200]")
        val params = NotificationParams(message)
        println("title: " + params.getValue("gcm.n.title"))
        println("light settings: " + params.getLightSettings()?.contentToString())
        println("vibrate timings: " + params.getVibrateTimings()?.contentToString())

        val task = TaskSource()
        DispatchTask(ValueProvider { "snapshot" }, 13, task).run()
        println("selector 13 computed: " + task.future.getNow(null))

        val liveData = MutableLiveData<ObservedResult>()
        liveData.setValue(ObservedResult("zoom 2.0"))
        val current = Completer<Any?>()
        DispatchTask(FetchHandler(liveData), 24, current).run()
        // Selector 24 gives the inner value, zoom 2.0, rather than the ObservedResult.
        println("selector 24 observed: " + current.future.getNow(null))

        val jpeg = ByteArrayOutputStream()
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg)
        // The minimums of 160 x 120 divide the 640 x 480 source by min(4, 4) = 4 before any
        // rotation, and format key 0 selects JPEG.
        val arguments = listOf(jpeg.toByteArray(), 160, 120, 80, 90, false, 0, false, 1)
        val reply = MethodResult { result ->
            val bytes = result as ByteArray
            val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            println("selector 26 replied: ${bytes.size} bytes of JPEG, ${image.width} x ${image.height}")
        }
        DispatchTask(ConvertTask(MethodCall(arguments), reply), 26, RuntimeEnvironment.getApplication()).run()
        // The reply is posted to the main looper, so its println runs only when the looper is
        // idled here.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
