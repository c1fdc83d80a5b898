/*
 * Wraps an observed value; selector 24 completes with the inner value.
 */
package core

class ObservedResult(val value: Any?)
