/*
 * Maps use-case ids to their state in insertion order; an unknown id counts as inactive.
 */
package core

class UseCaseRegistry {
    val useCaseStates: LinkedHashMap<String, UseCaseEntry> = LinkedHashMap()

    fun isActive(id: String): Boolean = useCaseStates[id]?.active == true
}
