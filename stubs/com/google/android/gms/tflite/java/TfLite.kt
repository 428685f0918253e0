// Stand-in for Google Play services' TFLite initialization (a system service, not served): it
// completes at once.
package com.google.android.gms.tflite.java

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object TfLite {
    @JvmStatic
    fun initialize(context: Context, options: TfLiteInitializationOptions): Task<Void> = Tasks.forResult(null)
}

class TfLiteInitializationOptions private constructor() {
    class Builder {
        fun setEnableGpuDelegateSupport(enable: Boolean) = this

        fun build() = TfLiteInitializationOptions()
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
