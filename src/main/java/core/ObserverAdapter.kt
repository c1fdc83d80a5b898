/*
 * Routes every LiveData change through selector 25; once active is cleared, later values no longer
 * reach the delegate.
 */
package core

import androidx.lifecycle.Observer
import app.camera.DispatchTask
import java.util.concurrent.atomic.AtomicBoolean

/** Hands observed values to [delegate] while [active]. */
class ObserverAdapter(val delegate: ValueObserver) : Observer<ObservedResult> {
    val active = AtomicBoolean(true)

    override fun onChanged(value: ObservedResult) {
        DispatchTask(this, 25, value).run()
    }
}
