package app.vision

import android.app.Activity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import io.flutter.util.PathUtils
import java.io.File

/**
 * Runs the back camera into the preview and the object detector once the camera permission is
 * granted, and reports to Dart through the bridge.
 */
class CameraDetector(
    private val activity: Activity,
    private val bridge: DartApiBridge
) : CameraPermissionHandler(activity, bridge) {
    private var preview: PreviewView? = null
    private var callback: ((Boolean) -> Unit)? = null
    private var objectDetector: ObjectDetector? = null
    private var labels: List<String> = emptyList()
    private var cameraProvider: ProcessCameraProvider? = null

    override fun getActivity(): Activity = activity

    override fun getEgressDelegate(): DartApiBridge = bridge

    override fun onPermissionGranted() = startCamera()

    override fun onPermissionDenied() {
        callback?.invoke(false)
    }

    fun setPreview(view: PreviewView?) {
        preview = view
    }

    /**
     * Keeps the callback, then starts the camera, asking for the permission first when it is missing.
     */
    fun setCallback(callback: (Boolean) -> Unit) {
        this.callback = callback
        if (hasCameraPermission()) startCamera() else requestCameraPermission()
    }

    fun requestCopy() {
        objectDetector?.requestCopy()
    }

    /**
     * The model and labels.txt (one label a line) lie in <filesDir>/vision.
     */
    private fun startCamera() {
        val visionDirectory = File(PathUtils.getFilesDir(activity), "vision")
        val labelsFile = File(visionDirectory, "labels.txt")
        labels = if (labelsFile.exists()) labelsFile.readLines() else emptyList()
        val detector = objectDetector ?: ObjectDetector(activity, visionDirectory, labels)
        objectDetector = detector
        detector.initialize { initialized ->
            callback?.invoke(initialized)
            if (initialized) bindCamera()
        }
    }

    private fun bindCamera() {
        val executor = ContextCompat.getMainExecutor(activity)
        val providerFuture = ProcessCameraProvider.getInstance(activity)
        providerFuture.addListener({
            val provider = providerFuture.get()
            val cameraPreview = Preview.Builder().build()
            cameraPreview.setSurfaceProvider(preview?.surfaceProvider)
            val analysis = ImageAnalysis.Builder().build()
            analysis.setAnalyzer(executor) { image -> analyze(image) }
            provider.unbindAll()
            provider.bindToLifecycle(activity as LifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, cameraPreview, analysis)
            cameraProvider = provider
            bridge.sendRunningState(true)
        }, executor)
    }

    /**
     * Sends Dart one flag a label, set when a detection carries it, and saves the frame's copy
     * that recognize returns after requestCopy.
     */
    private fun analyze(image: ImageProxy) {
        val result = objectDetector?.recognize(image.toBitmap(), image.imageInfo.rotationDegrees)
        image.close()
        val (detections, copy) = result ?: return
        bridge.sendData(labels.map { label -> detections.orEmpty().any { it.clsName == label } })
        if (copy != null) {
            DetectionSaver().saveDetections(activity, bridge, copy, detections.orEmpty())
        }
    }

    fun stopCamera() {
        cameraProvider?.unbindAll()
        bridge.sendRunningState(false)
    }

    fun destroy() {
        stopCamera()
        objectDetector?.destroy()
    }
}
