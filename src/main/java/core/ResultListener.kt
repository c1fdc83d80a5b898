/*
 * Notified with a ResultEvent, as selector 2 does.
 */
package core

/** Handed in by the caller. */
fun interface ResultListener {
    fun onResult(event: ResultEvent)
}
