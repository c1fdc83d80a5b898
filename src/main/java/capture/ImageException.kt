/*
 * Reports a capture or save failure, wrapping the underlying cause when there is one.
 */
package capture

class ImageException(message: String, cause: Throwable?) : Exception(message, cause)
