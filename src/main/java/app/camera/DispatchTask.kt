/*
 * DispatchTask is a Runnable that carries an untyped target, an integer selector and an untyped
 * argument. run() casts the target and argument to the types the chosen branch expects and does
 * one small action. The actions are camera session sequencing, pruning pending capture callbacks,
 * releasing surfaces, tracking use-case state, routing image capture results, completing futures,
 * observing live data, converting images and delivering results. Branches 14, 15 and 17 enqueue a
 * follow-up ImageTask or DispatchTask (selectors 20 and 19) on the handler's executor. A capture
 * result therefore passes a state check on one run and reaches its callbacks on a later one. A
 * selector paired with the wrong target or argument types fails at run time with
 * ClassCastException.
 */
package app.camera

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.TotalCaptureResult
import android.view.Surface
import callback.ResultCallback
import capture.ImageAnalyzer
import capture.ImageConfig
import capture.ImageException
import capture.ImageProxy
import capture.ImageStore
import capture.Releasable
import chain.FutureChain
import channel.MethodResult
import checks.Preconditions
import common.CommonUtils
import concurrent.Completer
import config.DebugConfig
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
import dispatch.ResultDispatcher
import exif.ExifReader
import formats.FormatHandler
import imagecapture.CaptureState
import imagecapture.CaptureStateSet
import imagecapture.ImageTask
import imagecapture.InputImageHandler
import imagecapture.Processor
import layout.LayoutInfo
import layoutwatch.LayoutChangeRelay
import messaging.IntentHandler
import messaging.ValueProvider
import output.OutputResults
import registry.FormatRegistry
import result.ResultData
import sinks.OutputTarget
import tasks.TaskSource
import threading.Logger
import transform.ResultTransformer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Objects
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future

/**
 * Runnable that performs one of several small tasks, picked by [selector],
 * on [target] with [argument].
 */
class DispatchTask(val target: Any?, val selector: Int, val argument: Any?) :
    Runnable {
    
    override fun run() {
        when (selector) {
            0 -> {
                // The argument must be a Completer. A fresh sequence number is taken from the
                // session before the CameraSessionTask is built, and its future is passed to
                // FutureChain.propagate together with that completer.
                val session: CameraSession = target as CameraSession
                val sequence: Long = session.nextSequence()
                FutureChain.propagate(
                    CommonUtils.toFuture(
                        CameraSessionTask(session, sequence)
                    ),
                    argument as Completer<Any?>
                )
            }

            1 -> {
                val listener: CaptureRequestListener = target as CaptureRequestListener
                // Matching callbacks are first collected into a separate set and removed
                // afterwards. Removing them from pendingSet inside the for loop would modify the
                // set while it is being iterated.
                val toRemove: MutableSet<PendingCallback> = HashSet()
                val pendingSet: MutableSet<PendingCallback> = listener.pendingCallbacks
                for (pending: PendingCallback in pendingSet) {
                    if (pending.matches(argument as TotalCaptureResult)) {
                        toRemove.add(pending)
                    }
                }
                // Skipping removeAll when nothing matched leaves pendingSet untouched for results
                // that satisfy no pending callback.
                if (toRemove.isNotEmpty()) {
                    pendingSet.removeAll(toRemove)
                }
            }

            2 -> {
                (target as ResultListener).onResult(argument as ResultEvent)
            }

            // The Surface is released before the SurfaceTexture it was created from.
            3 -> {
                (target as Surface).release()
                (argument as SurfaceTexture).release()
            }

            4 -> {
                val connector: ServiceConnector = target as ServiceConnector
                val binder: Binder? = connector.activeBinder
                val activeCompleter: Completer<Boolean> = argument as Completer<Boolean>
                // With no active binder the answer is false without consulting the registry.
                // Otherwise the binder's id is looked up in the registry.
                val isActive: Boolean = if (binder == null) {
                    false
                } else {
                    val id: String = ServiceConnector.idOf(binder)
                    connector.registry.isActive(id)
                }
                activeCompleter.set(isActive)
            }

            5 -> {
                val connector: ServiceConnector = target as ServiceConnector
                val caseTag: String = argument as String
                connector.log("Use case $caseTag INACTIVE", null)
                val useCases: LinkedHashMap<String, UseCaseEntry> = connector.registry.useCaseStates
                // An unknown tag changes no entry, but refresh() still runs. A known entry is
                // marked inactive and is dropped from the map only when it is also not attached,
                // so attached use cases keep their entry.
                if (useCases.containsKey(caseTag)) {
                    val useCase = useCases[caseTag]!!
                    useCase.active = false
                    if (!useCase.attached) {
                        useCases.remove(caseTag)
                    }
                }
                connector.refresh()
            }

            6 -> {
                (target as CameraSession).handleResult(argument as ResultHolder)
            }

            7 -> {
                (target as LayoutChangeRelay).consumer.accept(argument as LayoutInfo)
            }

            8 -> {
                val imageInput = target as ImageSource
                (argument as ImageListener).onImageAvailable(imageInput)
            }

            9 -> {
                (target as Releasable).release()
                // The argument is optional. A null argument releases only the target.
                argument?.let { (it as Releasable).release() }
            }

            10 -> {
                val analyzer = target as ImageAnalyzer
                (argument as ImageListener).onImageAvailable(analyzer)
            }

            11 -> {
                (target as ImageStore).update(argument as ImageConfig)
            }

            12 -> {
                (target as IntentHandler).handle(argument as Intent)
            }

            13 -> {
                val completer: TaskSource = argument as TaskSource
                val provider: ValueProvider = target as ValueProvider
                // Any Exception thrown by compute() is passed to the TaskSource instead of
                // escaping run(), so the waiting side always gets either a result or an error.
                try {
                    completer.setResult(provider.compute())
                } catch (e: Exception) {
                    completer.setException(e)
                }
            }

            14 -> {
                val errorState: CaptureState = (target as Processor).state
                Logger.checkMainThread()
                // Once the capture is aborted, no later step receives this image, so it is closed
                // here. Branches 15 to 17 have no image to close and simply return.
                if (errorState.aborted) {
                    (argument as ImageProxy).close()
                    return
                }
                // onFinalResult-style delivery requires the capture signal's future to be complete
                // first. If it is not, checkState fails before finish() is called or any work is
                // queued.
                Preconditions.checkState(
                    "onImageCaptured() must be called before onFinalResult()",
                    errorState.captureSignal.future.isDone()
                )
                // finish() is called before the ImageTask with mode 0 is queued on the handler's
                // own executor.
                errorState.finish()
                val inputImageHandler: InputImageHandler = errorState.handler
                inputImageHandler.executor.execute(ImageTask(inputImageHandler, argument as ImageProxy, 0))
            }

            15 -> {
                val errorState: CaptureState = (target as Processor).state
                Logger.checkMainThread()
                if (errorState.aborted) {
                    return
                }
                Preconditions.checkState(
                    "onImageCaptured() must be called before onFinalResult()",
                    errorState.captureSignal.future.isDone()
                )
                errorState.finish()
                val inputImageHandler = errorState.handler
                // The results are forwarded as selector 20 on the handler's executor, which sends
                // the output file path to the callback.
                inputImageHandler.executor.execute(
                    DispatchTask(
                        inputImageHandler,
                        20,
                        argument as OutputResults
                    )
                )
            }

            16 -> {
                val errorState: CaptureState = (target as Processor).state
                Logger.checkMainThread()
                if (errorState.aborted) {
                    return
                }
                // Unlike 14, 15 and 17, this bitmap path neither checks the capture signal nor
                // calls finish(). It queues an ImageTask with mode 1.
                val inputImageHandler = errorState.handler
                inputImageHandler.executor.execute(ImageTask(inputImageHandler, argument as Bitmap, 1))
            }

            17 -> {
                val errorState: CaptureState = (target as Processor).state
                Logger.checkMainThread()
                if (errorState.aborted) {
                    return
                }
                Preconditions.checkState(
                    "onImageCaptured() must be called before onFinalResult()",
                    errorState.captureSignal.future.isDone()
                )
                errorState.finish()
                val inputImageHandler = errorState.handler
                // The exception is forwarded as selector 19 on the handler's executor, which
                // passes it to the error callback.
                inputImageHandler.executor.execute(
                    DispatchTask(
                        inputImageHandler,
                        19,
                        argument as ImageException
                    )
                )
            }

            18 -> {
                (target as CaptureStateSet).pending.remove(argument as CaptureState)
            }

            19 -> {
                val callbacks: OutputTarget? = (target as InputImageHandler).callbacks
                // Having no output target set on the handler makes this branch throw
                // IllegalStateException out of run() rather than dropping the error.
                if (callbacks == null) {
                    throw IllegalStateException("One and only one callback is allowed.")
                }
                val outputCallback: ResultCallback = callbacks.callback as ResultCallback
                ResultDispatcher.sendError(argument as ImageException, outputCallback)
            }

            20 -> {
                // Both requireNonNull calls throw NullPointerException on a missing output target
                // or null results. The OutputResults value is only checked for non-null; what is
                // sent is the absolute path of the target's file.
                val callbacks: OutputTarget = Objects.requireNonNull<OutputTarget>((target as InputImageHandler).callbacks)
                Objects.requireNonNull(argument as OutputResults?)
                ResultDispatcher.sendResult(
                    (callbacks.file as File).getAbsolutePath(),
                    callbacks.callback as ResultCallback
                )
            }

            21 -> {
                val callback: Callback2 = argument as Callback2
                val source: ResultSource = target as ResultSource
                // Only ExecutionException and InterruptedException from reading the holder's value
                // are routed to onFailure. Any other exception leaves run() unhandled.
                try {
                    callback.onSuccess(source.holder.value)
                } catch (e: ExecutionException) {
                    callback.onFailure(e)
                } catch (e: InterruptedException) {
                    callback.onFailure(e)
                }
            }

            22 -> {
                val deferrableSurface: DeferrableSurface = target as DeferrableSurface
                val stackTrace: String = argument as String
                try {
                    // get() blocks this thread until the surface's termination future completes.
                    // Normal completion decrements the shared usedCount and logs it against
                    // totalCount.
                    deferrableSurface.terminationFuture.get()
                    deferrableSurface.logCount(
                        "Surface terminated",
                        DeferrableSurface.usedCount.decrementAndGet(),
                        DeferrableSurface.totalCount.get()
                    )
                } catch (e: Exception) {
                    // The argument is a stack trace string captured elsewhere and is included in
                    // the log to show where the surface came from.
                    Logger.logError(
                        "DeferrableSurface",
                        "Unexpected surface termination for $deferrableSurface\nStack Trace:\n$stackTrace"
                    )
                    // closed and useCount are read while holding the surface's lock, so the
                    // message reports them as one consistent state. The IllegalArgumentException
                    // then propagates out of run().
                    synchronized(deferrableSurface.lock) {
                        throw IllegalArgumentException(
                            String.format(
                                "DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.",
                                deferrableSurface,
                                deferrableSurface.closed,
                                deferrableSurface.useCount
                            ),
                            e
                        )
                    }
                }
            }

            23 -> {
                (target as FetchHandler).liveData.observeForever(argument as ObserverAdapter)
            }

            24 -> {
                val result = (target as FetchHandler).liveData.value
                val completer: Completer<Any?> = argument as Completer<Any?>
                // A live data value that is still null means no value has been posted yet, so the
                // completer fails with IllegalStateException. Otherwise it is completed with the
                // wrapped value, which may itself be null.
                if (result == null) {
                    completer.setException(IllegalStateException("Observable has not yet been initialized with a value."))
                } else {
                    completer.set(result.value)
                }
            }

            25 -> {
                val observer = target as ObserverAdapter
                // Values that arrive after the adapter has been deactivated are dropped instead of
                // reaching the delegate.
                if (observer.active.get()) {
                    observer.delegate.onNewValue((argument as ObservedResult).value)
                }
            }

            26 -> {
                val context: Context = argument as Context
                val converter: ConvertTask = target as ConvertTask
                // The call arguments are positional, with indices 0 to 8 in this order: bytes, min
                // width, min height, quality, rotate, autoRotate, format key, keep metadata,
                // sample size.
                val params: List<Any?> = converter.call.arguments as List<Any?>
                val data: ByteArray = params[0] as ByteArray
                val minWidth: Int = params[1] as Int
                val minHeight: Int = params[2] as Int
                val quality: Int = params[3] as Int
                val rotate: Int = params[4] as Int
                val autoRotate: Boolean = params[5] as Boolean
                val formatKey: Int = params[6] as Int
                val keepMetadata: Boolean = params[7] as Boolean
                val inSampleSize: Int = params[8] as Int
                var rotation: Int = 0
                if (autoRotate) {
                    try {
                        // Any failure to read EXIF is ignored and rotation stays 0, so the image
                        // is treated as upright.
                        rotation = ExifReader(ByteArrayInputStream(data)).rotationDegrees()
                    } catch (e: Exception) {
                    }
                }
                // A sideways EXIF rotation swaps the target dimensions.
                var targetHeight = minWidth
                var targetWidth = minHeight
                // For example, with minWidth 1920, minHeight 1080 and an EXIF rotation of 90, the
                // target becomes 1080 wide and 1920 high. With a rotation of 0 or 180 it stays
                // 1920 by 1080.
                if (rotation != 90 && rotation != 270) {
                    targetWidth = minWidth
                    targetHeight = minHeight
                }
                // An unregistered format key is answered with a null reply instead of an error.
                val format: FormatHandler? = FormatRegistry.handlers[formatKey]
                if (format == null) {
                    CommonUtils.logWarning("No support format.")
                    converter.reply(null)
                } else {
                    // The requested and EXIF rotations are summed without normalisation. For
                    // example, 90 plus 270 is passed as 360.
                    val totalRotation = rotate + rotation
                    val baos: ByteArrayOutputStream = ByteArrayOutputStream()
                    try {
                        format.convert(
                            context,
                            data,
                            baos,
                            targetWidth,
                            targetHeight,
                            quality,
                            totalRotation,
                            keepMetadata,
                            inSampleSize
                        )
                        converter.reply(baos.toByteArray())
                    } catch (e: Exception) {
                        // Conversion failures reply null, and the stack trace is printed only when
                        // debug logging is on. The stream is closed in finally on both paths.
                        if (DebugConfig.showLog) {
                            e.printStackTrace()
                        }
                        converter.reply(null)
                    } finally {
                        baos.close()
                    }
                }
            }

            27 -> {
                (target as MethodResult?)?.success(argument)
            }

            else -> {
                // Every selector not listed above lands here, and the target must be a
                // ResultTransformer used as a Future. get() blocks, and any exception, including a
                // failed cast of the result, is sent to the callback as an error.
                val future: Future<*> = target as ResultTransformer
                val callback: ResultCallback = argument as ResultCallback
                try {
                    ResultDispatcher.sendResult(future.get() as ResultData?, callback)
                } catch (e: Exception) {
                    ResultDispatcher.sendError(e, callback)
                }
            }
        }
    }
}
