/*
 * Receives an intent, as selector 12 hands it on.
 */
package messaging

import android.content.Intent

/** Handed in by the caller. */
fun interface IntentHandler {
    fun handle(intent: Intent)
}
