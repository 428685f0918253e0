// Stand-in for CameraX's ProcessCameraProvider (the camera is a device, not served): it keeps the
// bound use cases and hands each frame given to deliverFrame to the bound analyzers.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<UseCase>()

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        bound += useCases
    }

    fun unbindAll() = bound.clear()

    /** Stand-in only: the back camera took this frame. */
    fun deliverFrame(frame: Bitmap, rotationDegrees: Int) =
        bound.filterIsInstance<ImageAnalysis>().forEach { it.deliver(frame, rotationDegrees) }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
