/*
 * Drives DispatchTask over each selector with a real target and argument, then checks the side
 * effects: completed futures, callbacks, files, counters and replies posted to the main looper. A
 * shared ResultCallback appends results and errors alike to results, so the order and emptiness
 * assertions cover both paths. Executors run inline, and Robolectric's paused main looper holds
 * posted replies until a test idles it.
 */
package app.camera

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.media.ExifInterface
import android.os.Looper
import android.view.Surface
import androidx.lifecycle.MutableLiveData
import callback.ResultCallback
import capture.ImageAnalyzer
import capture.ImageConfig
import capture.ImageException
import capture.ImageProxy
import capture.ImageStore
import capture.Releasable
import channel.MethodCall
import channel.MethodResult
import concurrent.Completer
import converter.ConvertTask
import core.Callback2
import core.DeferrableSurface
import core.ImageListener
import core.ObservedResult
import core.ObserverAdapter
import core.ResultEvent
import core.ResultListener
import core.ResultSource
import core.UseCaseEntry
import core.ValueObserver
import exif.ExifReader
import imagecapture.CaptureState
import imagecapture.CaptureStateSet
import imagecapture.InputImageHandler
import imagecapture.Processor
import layout.LayoutInfo
import layoutwatch.LayoutChangeRelay
import messaging.IntentHandler
import messaging.ValueProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.TotalCaptureResultBuilder
import output.OutputResults
import result.ResultData
import sinks.OutputTarget
import tasks.TaskSource
import transform.ResultTransformer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    private val results = ArrayList<Any?>()
    private val callback = object : ResultCallback {
        override fun onResult(result: Any?) {
            results.add(result)
        }

        override fun onError(e: Exception) {
            results.add(e)
        }
    }
    /**
     * Runs tasks on the calling thread, so capture saves finish before run returns.
     */
    private val direct = Executor { it.run() }

    private fun run(target: Any?, selector: Int, argument: Any?) = DispatchTask(target, selector, argument).run()

    /**
     * Waits up to five seconds and returns the failure's cause, or null on success, unwrapping the
     * ExecutionException.
     */
    private fun cause(future: Future<*>): Throwable? =
        try {
            future.get(5, TimeUnit.SECONDS)
            null
        } catch (e: ExecutionException) {
            e.cause
        }

    /**
     * The future is already completed, so reading ResultHolder.value never blocks.
     */
    private fun holding(sequenceId: Int) =
        ResultHolder(CompletableFuture.completedFuture(TotalCaptureResultBuilder.newBuilder().setSequenceId(sequenceId).build()))

    /**
     * Builds a handler with a file and the shared callback, on the inline executor.
     */
    private fun captureState(file: File?) = CaptureState(InputImageHandler(direct, OutputTarget(file, callback)))

    @Test
    fun sessionUpdateCompletesTheCallerWithAResultOfItsSequence() {
        val listener = CaptureRequestListener()
        val session = CameraSession(listener)
        val caller = Completer<Any?>()
        // Selector 0 files the caller as a pending callback; the result ids below show that its
        // sequence is 1.
        run(session, 0, caller)
        val later = PendingCallback(5, Completer())
        listener.pendingCallbacks.add(later)
        // Id 0 is below the caller's sequence, so matches returns false and the caller stays
        // pending.
        run(session, 6, holding(0))
        assertFalse(caller.future.isDone)
        val holder = holding(1)
        run(session, 6, holder)
        // Id 1 completes the caller with the result itself; the callback for sequence 5 stays in
        // the set, so only matched callbacks are removed.
        assertSame(holder.value, caller.future.getNow(null))
        assertEquals(setOf(later), listener.pendingCallbacks)
    }

    @Test
    fun resultListenerGetsTheEvent() {
        val event = ResultEvent("done")
        var seen: ResultEvent? = null
        run(ResultListener { seen = it }, 2, event)
        assertSame(event, seen)
    }

    @Test
    fun surfaceAndItsTextureAreReleased() {
        val texture = SurfaceTexture(0)
        val surface = Surface(texture)
        run(surface, 3, texture)
        assertFalse(surface.isValid)
    }

    @Test
    fun useCasesAnswerWhetherTheBinderIsActiveAndGoInactive() {
        val connector = ServiceConnector()
        val binder = Binder("preview")
        val id = ServiceConnector.idOf(binder)
        val useCases = connector.registry.useCaseStates
        // Selector 4 completes the completer with whether the active binder's id is active, and
        // the value is read at once.
        fun active() = Completer<Boolean>().also { run(connector, 4, it) }.future.getNow(null)!!
        useCases[id] = UseCaseEntry(true, true)
        // No binder is set yet, so the answer is false even though the entry itself is active.
        assertFalse(active())
        connector.activeBinder = binder
        assertTrue(active())
        useCases["capture"] = UseCaseEntry(true, false)
        useCases["video"] = UseCaseEntry(true, true)
        // Selector 5 deactivates the id, and activeTags is rebuilt to hold only video.
        run(connector, 5, id)
        assertFalse(active())
        assertEquals(listOf("video"), connector.activeTags)
        // Deactivating capture, which was never attached, removes its entry, while the attached id
        // entry stays although it is inactive.
        run(connector, 5, "capture")
        assertEquals(listOf(id, "video"), useCases.keys.toList())
        useCases["video"]!!.attached = false
        // An unknown id adds nothing, but activeTags is still rebuilt, and since video is now
        // unattached it ends up empty.
        run(connector, 5, "unknown")
        assertEquals(listOf(id, "video"), useCases.keys.toList())
        assertEquals(emptyList<String>(), connector.activeTags)
    }

    @Test
    fun layoutChangeReachesTheConsumer() {
        val info = LayoutInfo()
        var seen: LayoutInfo? = null
        run(LayoutChangeRelay { seen = it }, 7, info)
        assertSame(info, seen)
    }

    @Test
    fun imageListenerGetsItsSource() {
        val seen = ArrayList<ImageSource>()
        val source = object : ImageSource {}
        val analyzer = ImageAnalyzer()
        // Selectors 8 and 10 both call the listener with the target itself, in dispatch order.
        run(source, 8, ImageListener { seen.add(it) })
        run(analyzer, 10, ImageListener { seen.add(it) })
        assertEquals(listOf(source, analyzer), seen)
    }

    @Test
    fun releasesTheTargetAndTheArgumentWhenThereIsOne() {
        val released = ArrayList<String>()
        // The target is released before the argument, and a null argument is skipped.
        run(Releasable { released.add("target") }, 9, Releasable { released.add("argument") })
        run(Releasable { released.add("alone") }, 9, null)
        assertEquals(listOf("target", "argument", "alone"), released)
    }

    @Test
    fun imageStoreKeepsTheNewConfig() {
        val store = ImageStore()
        val config = ImageConfig()
        run(store, 11, config)
        assertSame(config, store.config)
    }

    @Test
    fun intentIsHandedOn() {
        val intent = Intent("app.ACTION")
        var seen: Intent? = null
        run(IntentHandler { seen = it }, 12, intent)
        assertSame(intent, seen)
    }

    @Test
    fun taskGetsTheComputedValueOrItsFailure() {
        val done = TaskSource()
        // Selector 13 runs compute and sets the task; a throw fails the future with that same
        // exception.
        run(ValueProvider { 42 }, 13, done)
        assertEquals(42, done.future.getNow(null))
        val failure = IllegalStateException("no value")
        val failed = TaskSource()
        run(ValueProvider { throw failure }, 13, failed)
        assertSame(failure, cause(failed.future))
    }

    @Test
    fun captureResultsReachTheCallback() {
        val file = File.createTempFile("capture", ".jpg")
        val state = captureState(file)
        // Marks the image as captured; without it selector 15 fails, as a later test shows.
        state.captureSignal.set(null)
        val image = ImageProxy(byteArrayOf(1, 2, 3))
        // Selector 14 saves through the inline executor, so the file, the closed image and the
        // path report are all in place when run returns.
        run(Processor(state), 14, image)
        assertTrue(state.finished)
        assertTrue(image.closed)
        assertArrayEquals(byteArrayOf(1, 2, 3), file.readBytes())
        // Selector 15 also reports the file's absolute path, not the OutputResults object.
        run(Processor(state), 15, OutputResults())
        val postview = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        // Selector 16 passes the bitmap, and selector 17 below passes the error, through
        // unchanged.
        run(Processor(state), 16, postview)
        val error = ImageException("capture failed", null)
        run(Processor(state), 17, error)
        assertEquals(listOf(file.absolutePath, file.absolutePath, postview, error), results)
    }

    @Test
    fun savingToAnUnwritableFileReportsAnError() {
        // Writing to a directory throws an IOException, which reaches the callback wrapped in an
        // ImageException.
        val state = captureState(File(System.getProperty("java.io.tmpdir")))
        state.captureSignal.set(null)
        val image = ImageProxy(byteArrayOf(1))
        run(Processor(state), 14, image)
        // The image is closed even on the failure path.
        assertTrue(image.closed)
        assertTrue((results.single() as ImageException).cause is IOException)
    }

    @Test
    fun abortedEarlyOrOffMainThreadResultsAreNotDelivered() {
        val aborted = captureState(File("unused"))
        aborted.aborted = true
        val image = ImageProxy(byteArrayOf(1))
        // Once aborted, none of selectors 14 to 17 reports anything, yet the image is still
        // closed.
        for (selector in 14..17) {
            run(Processor(aborted), selector, image)
        }
        assertTrue(image.closed)
        val early = captureState(File("unused"))
        // Without captureSignal set, selector 15 throws and leaves the state unfinished.
        val e = assertThrows(IllegalStateException::class.java) { run(Processor(early), 15, OutputResults()) }
        assertEquals("onImageCaptured() must be called before onFinalResult()", e.message)
        assertFalse(early.finished)
        early.captureSignal.set(null)
        // Test code runs on Robolectric's main thread; from a pool thread the same call fails with
        // IllegalStateException even though the signal is set.
        val offMain = CompletableFuture.runAsync { run(Processor(early), 15, OutputResults()) }
        assertTrue(cause(offMain) is IllegalStateException)
        // Nothing from any of these calls reached the callback.
        assertEquals(emptyList<Any?>(), results)
    }

    @Test
    fun stateLeavesThePendingSetAndAMissingCallbackFailsLoudly() {
        val states = CaptureStateSet()
        val state = captureState(null)
        states.pending.add(state)
        // Selector 18 removes the given state from the pending set.
        run(states, 18, state)
        assertTrue(states.pending.isEmpty())
        // A handler without an output target fails selector 19 with IllegalStateException instead
        // of dropping the error.
        assertThrows(IllegalStateException::class.java) {
            run(InputImageHandler(direct, null), 19, ImageException("lost", null))
        }
    }

    @Test
    fun futureResultReachesTheCallback2() {
        val seen = ArrayList<Any?>()
        val futureCallback = object : Callback2 {
            override fun onSuccess(value: Any?) {
                seen.add(value)
            }

            override fun onFailure(t: Throwable) {
                seen.add(t)
            }
        }
        val failure = IOException()
        // Selector 21 reads the holder: success gives the value, and a failed future gives the
        // ExecutionException from Future.get, which wraps the original cause.
        run(ResultSource(ResultHolder(CompletableFuture.completedFuture("value"))), 21, futureCallback)
        run(ResultSource(ResultHolder(CompletableFuture.failedFuture<Any>(failure))), 21, futureCallback)
        assertEquals("value", seen[0])
        assertSame(failure, (seen[1] as ExecutionException).cause)
    }

    @Test
    fun surfaceTerminationLowersTheUsedCountOrFailsWithItsState() {
        val surface = DeferrableSurface()
        // This is read after construction, which already counted this surface, so termination must
        // bring the count back down by one.
        val used = DeferrableSurface.usedCount.get()
        surface.close()
        // Selector 22 acts on the termination future, and a completed one lowers usedCount.
        run(surface, 22, "trace")
        assertEquals(used - 1, DeferrableSurface.usedCount.get())
        val failing = DeferrableSurface()
        failing.terminationFuture.completeExceptionally(IOException())
        // A failed termination throws IllegalArgumentException, with a message that carries the
        // surface's closed flag and use count.
        val e = assertThrows(IllegalArgumentException::class.java) { run(failing, 22, "trace") }
        assertTrue(e.message!!.contains("[closed: false, use_count: 0]"))
    }

    @Test
    fun transformedResultOrItsFailureReachesTheCallback() {
        val data = ResultData("value")
        // Each transformer is run first, so selector 99 finds its outcome ready; a failure arrives
        // as an ExecutionException.
        run(ResultTransformer { data }.apply { run() }, 99, callback)
        run(ResultTransformer { throw IOException() }.apply { run() }, 99, callback)
        assertSame(data, results[0])
        assertTrue(results[1] is ExecutionException)
    }

    @Test
    fun observedValuesReachActiveAdapters() {
        val liveData = MutableLiveData<ObservedResult>()
        val handler = FetchHandler(liveData)
        val unset = Completer<Any?>()
        // With no value set yet, selector 24 fails the completer with IllegalStateException.
        run(handler, 24, unset)
        assertTrue(cause(unset.future) is IllegalStateException)
        val seen = ArrayList<Any?>()
        val adapter = ObserverAdapter(ValueObserver { seen.add(it) })
        liveData.setValue(ObservedResult("a"))
        // Selector 23 observes the LiveData with the adapter, which gets the current value a at
        // once.
        run(handler, 23, adapter)
        liveData.setValue(ObservedResult("b"))
        val current = Completer<Any?>()
        run(handler, 24, current)
        // Selector 24 completes with the inner value of the latest ObservedResult.
        assertEquals("b", current.future.getNow(null))
        adapter.active.set(false)
        // The inactive adapter drops c, so only a and b were seen.
        liveData.setValue(ObservedResult("c"))
        assertEquals(listOf("a", "b"), seen)
    }

    private fun jpeg(): ByteArray {
        val out = ByteArrayOutputStream()
        // An 80 x 40 source, which the 20 x 10 minimums divide evenly.
        Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out)
        return out.toByteArray()
    }

    /** Selector 26 with minimum sizes 20 x 10; the reply arrives once the main looper runs. */
    private fun convert(data: ByteArray, format: Int, autoRotate: Boolean = false, keepExif: Boolean = false): ByteArray? {
        var reply: Any? = "none"
        val call = MethodCall(listOf(data, 20, 10, 90, 0, autoRotate, format, keepExif, 1))
        run(ConvertTask(call, MethodResult { reply = it }), 26, RuntimeEnvironment.getApplication())
        // The reply is posted to the main looper, so nothing has arrived before the looper is
        // idled.
        assertEquals("none", reply)
        shadowOf(Looper.getMainLooper()).idle()
        return reply as ByteArray?
    }

    private fun size(image: ByteArray): List<Int> {
        val bitmap = BitmapFactory.decodeByteArray(image, 0, image.size)
        return listOf(bitmap.width, bitmap.height)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun conversionRepliesWithAScaledImageOrNull() {
        // An 80 x 40 source over minimums of 20 x 10 gives a scale of min(4, 4) = 4, so the result
        // is 20 x 10.
        assertEquals(listOf(20, 10), size(convert(jpeg(), 0)!!))
        // Format key 9 is not registered, and undecodable bytes also end in a null reply rather
        // than an exception.
        assertNull(convert(jpeg(), 9))
        assertNull(convert(byteArrayOf(1, 2, 3), 0))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun exifRotationSwapsTheSizesAndTheExifIsKept() {
        val file = File.createTempFile("rotated", ".jpg")
        file.writeBytes(jpeg())
        val exif = ExifInterface(file.path)
        // Once written into the file's EXIF, this orientation reads back below as 90 degrees.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6")
        exif.saveAttributes()
        val rotated = file.readBytes()
        assertEquals(90, ExifReader(ByteArrayInputStream(rotated)).rotationDegrees())
        val converted = convert(rotated, 0, autoRotate = true, keepExif = true)!!
        // FormatHandler.convert yields 20 x 40 for this 80 x 40 source with 90 degrees of rotation
        // when the minimums are taken as 10 x 20: the scale min(8, 2) = 2 gives 40 x 20, which the
        // rotation turns into 20 x 40.
        assertEquals(listOf(20, 40), size(converted))
        // keepExif copies the source's EXIF segment, so the orientation tag survives the
        // conversion.
        assertEquals(90, ExifReader(ByteArrayInputStream(converted)).rotationDegrees())
    }
}
