/*
 * Exposes a future's value, blocking on each read until the future completes.
 */
package app.camera

import java.util.concurrent.Future

class ResultHolder(val future: Future<*>) {
    val value: Any?
        get() = future.get()
}
