/*
 * Something selector 9 releases, whether it is the target or the argument.
 */
package capture

/** Handed in by the caller. */
fun interface Releasable {
    fun release()
}
