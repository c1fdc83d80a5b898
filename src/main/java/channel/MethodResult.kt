package channel

/** Handed in by the caller. */
interface MethodResult {
    fun success(result: Any?)
}
