/*
 * Tracks the bound binder and a registry of use-case states, and derives activeTags from the
 * entries that are both active and attached.
 */
package app.camera

import android.util.Log
import core.UseCaseRegistry

class ServiceConnector {
    var activeBinder: Binder? = null
    val registry = UseCaseRegistry()
    var activeTags: List<String> = emptyList()
        private set

    fun log(message: String, error: Throwable?) {
        Log.d("ServiceConnector", message, error)
    }

    /** Rebuilds [activeTags]: the ids of the entries that are active and attached. */
    fun refresh() {
        activeTags = registry.useCaseStates.filter { it.value.active && it.value.attached }.keys.toList()
    }

    companion object {
        /**
         * Binder is a plain class, so appending its identity hash code keeps the ids of same-named
         * binders apart.
         */
        fun idOf(binder: Binder): String = binder.name + binder.hashCode()
    }
}
