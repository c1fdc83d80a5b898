// Stand-in for the lifecycle library's observable value, under the shrunk name the code uses: no
// registry serves a class of that name. It keeps the current value and hands each new one to the
// added observers.
package androidx.lifecycle

import core.ObservedResult
import core.ObserverAdapter

class C_2 {
    private var value: ObservedResult? = null
    private val observers = ArrayList<ObserverAdapter>()

    /** Adds [observer] and hands it the current value, if there is one. */
    fun i(observer: ObserverAdapter) {
        observers.add(observer)
        value?.let { observer.onChanged(it) }
    }

    /** The current value. */
    fun d(): ObservedResult? = value

    fun setValue(result: ObservedResult) {
        value = result
        observers.forEach { it.onChanged(result) }
    }
}
