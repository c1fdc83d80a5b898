package core

/** Handed in by the caller. */
interface ValueObserver {
    fun onNewValue(value: Any?)
}
