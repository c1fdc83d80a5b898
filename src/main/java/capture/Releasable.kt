package capture

/** Handed in by the caller. */
interface Releasable {
    fun release()
}
