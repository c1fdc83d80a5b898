/*
 * Completer that a ValueProvider's result or failure lands in under selector 13.
 */
package tasks

import concurrent.Completer

/** A [Completer] for a task's result; [setResult] completes its future. */
class TaskSource : Completer<Any?>() {
    fun setResult(value: Any?) = set(value)
}
