/*
 * Bridges callback-style resolvers to futures and writes warning logs.
 */
package common

import android.util.Log
import concurrent.Completer
import java.util.concurrent.CompletableFuture

object CommonUtils {
    /** Hands a new [Completer] to [resolver] and returns the future that it completes. */
    fun <T> toFuture(resolver: (Completer<T>) -> Unit): CompletableFuture<T> {
        val completer = Completer<T>()
        // The resolver runs synchronously here, but it may keep the completer and complete the
        // future later.
        resolver(completer)
        return completer.future
    }

    fun logWarning(message: String) {
        Log.w("CommonUtils", message)
    }
}
