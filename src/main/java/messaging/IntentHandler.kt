package messaging

import android.content.Intent

/** Handed in by the caller. */
interface IntentHandler {
    fun handle(intent: Intent)
}
