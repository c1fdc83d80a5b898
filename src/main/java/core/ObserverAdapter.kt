package core

import app.camera.DispatchTask
import java.util.concurrent.atomic.AtomicBoolean

/** Hands observed values to [delegate] while [active]. */
class ObserverAdapter(val delegate: ValueObserver) {
    val active = AtomicBoolean(true)

    fun onChanged(result: ObservedResult) {
        DispatchTask(this, 25, result).run()
    }
}
