/*
 * Mutable active and attached flags for one registered use case.
 */
package core

class UseCaseEntry(var active: Boolean, var attached: Boolean)
