/*
 * Owns one CompletableFuture; complete and completeExceptionally ignore later calls, so only the
 * first set or setException takes effect.
 */
package concurrent

import java.util.concurrent.CompletableFuture

/** Completes [future] with a value or a failure. */
open class Completer<T> {
    val future: CompletableFuture<T> = CompletableFuture()

    fun set(value: T) {
        future.complete(value)
    }

    fun setException(e: Throwable) {
        future.completeExceptionally(e)
    }
}
