/*
 * Forwards through whenComplete, so the completer is set on the thread that completes the source,
 * or at once if the source is already done.
 */
package chain

import concurrent.Completer
import java.util.concurrent.CompletableFuture

object FutureChain {
    /** Completes [completer] with the value or the cause that [future] completes with. */
    fun <T> propagate(future: CompletableFuture<T>, completer: Completer<T>) {
        future.whenComplete { value, error ->
            if (error == null) completer.set(value) else completer.setException(error)
        }
    }
}
