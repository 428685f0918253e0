// Stand-in for CameraX's core use cases (the camera is a device, not served). The preview shows
// nothing; ImageAnalysis hands its analyzer the frames that the stand-in camera is given.
package androidx.camera.core

import android.graphics.Bitmap
import java.util.concurrent.Executor

abstract class UseCase

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    class Builder {
        fun build() = Preview()
    }

    fun setSurfaceProvider(provider: SurfaceProvider?) {}
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        fun build() = ImageAnalysis()
    }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /** Stand-in only: the camera took this frame. */
    fun deliver(frame: Bitmap, rotationDegrees: Int) {
        val analyzer = analyzer ?: return
        executor?.execute { analyzer.analyze(ImageProxy(frame, ImageInfo(rotationDegrees))) }
    }
}

class ImageInfo(val rotationDegrees: Int)

class ImageProxy(private val frame: Bitmap, val imageInfo: ImageInfo) : AutoCloseable {
    fun toBitmap(): Bitmap = frame

    override fun close() {}
}

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
