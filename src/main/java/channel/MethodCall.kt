/*
 * Carries a call's arguments; the conversion calls pass a positional list.
 */
package channel

class MethodCall(val arguments: Any?)
