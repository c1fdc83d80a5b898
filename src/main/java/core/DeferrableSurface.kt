/*
 * Each instance bumps the process-wide used and total counters on construction; close sets the
 * flag under lock, then completes terminationFuture.
 */
package core

import android.util.Log
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

class DeferrableSurface {
    val lock = Any()
    var closed: Boolean = false
        private set
    var useCount: Int = 0

    /** Completes on [close]. */
    val terminationFuture: CompletableFuture<Any?> = CompletableFuture()

    init {
        usedCount.incrementAndGet()
        totalCount.incrementAndGet()
    }

    fun close() {
        synchronized(lock) {
            closed = true
        }
        // This runs after the lock is released, so callbacks that complete runs never execute
        // while holding lock.
        terminationFuture.complete(null)
    }

    fun logCount(message: String, used: Int, total: Int) {
        Log.d("DeferrableSurface", "$message[used_surfaces: $used, total_surfaces: $total] $this")
    }

    companion object {
        val usedCount = AtomicInteger()
        val totalCount = AtomicInteger()
    }
}
