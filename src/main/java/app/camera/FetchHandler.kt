package app.camera

import androidx.lifecycle.C_2

class FetchHandler(val liveData: C_2)
