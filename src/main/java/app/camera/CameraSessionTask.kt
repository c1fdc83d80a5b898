/*
 * Matches CommonUtils.toFuture's resolver type; invoking it only files a PendingCallback, leaving
 * the completer pending until a matching result arrives.
 */
package app.camera

import concurrent.Completer

/** Registers the completer to be set by the first handled result of [sequence] or later. */
class CameraSessionTask(val session: CameraSession, val sequence: Long) : (Completer<Any?>) -> Unit {
    override fun invoke(completer: Completer<Any?>) {
        session.listener.pendingCallbacks.add(PendingCallback(sequence, completer))
    }
}
