/*
 * Wraps the LiveData that selectors 23 and 24 observe and read.
 */
package app.camera

import androidx.lifecycle.LiveData
import core.ObservedResult

class FetchHandler(val liveData: LiveData<ObservedResult>)
