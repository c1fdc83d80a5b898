/*
 * Wraps one capture's state as the target of selectors 14 to 17.
 */
package imagecapture

class Processor(val state: CaptureState)
