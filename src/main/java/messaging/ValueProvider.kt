/*
 * A throw from compute becomes the task future's failure, as the same instance.
 */
package messaging

/** Handed in by the caller: computes the value that selector 13 hands on. */
fun interface ValueProvider {
    fun compute(): Any?
}
