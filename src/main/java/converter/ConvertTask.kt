/*
 * Holds a conversion call and its reply target; reply posts to the main looper, so even a
 * main-thread caller gets the reply later.
 */
package converter

import android.os.Handler
import android.os.Looper
import app.camera.DispatchTask
import channel.MethodCall
import channel.MethodResult

class ConvertTask(val call: MethodCall, val result: MethodResult?) {
    /** Posts the reply to the main looper, where it reaches [result]. */
    fun reply(bytes: ByteArray?) {
        Handler(Looper.getMainLooper()).post(DispatchTask(result, 27, bytes))
    }
}
