/*
 * Result value that selector 99 passes unchanged to the callback.
 */
package result

class ResultData(val value: Any?)
