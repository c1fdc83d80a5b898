package core

/** Handed in by the caller. */
interface ResultListener {
    fun onResult(event: ResultEvent)
}
