// Stand-in for Google Play services' TFLite GPU check (a system service, not served): there is
// no GPU here.
package com.google.android.gms.tflite.gpu.support

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object TfLiteGpu {
    @JvmStatic
    fun isGpuDelegateAvailable(context: Context): Task<Boolean> = Tasks.forResult(false)
}
