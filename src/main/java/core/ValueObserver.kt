/*
 * Receives the inner values that an ObserverAdapter passes on.
 */
package core

/** Handed in by the caller. */
fun interface ValueObserver {
    fun onNewValue(value: Any?)
}
