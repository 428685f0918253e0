/*
 * Provides the Flutter platform view that shows the camera preview: a full-size, centered
 * RelativeLayout holding a square PreviewView. The detector is fetched from the plugin on every
 * access. The preview is attached when the Flutter view attaches and released on detach or
 * dispose, and each step is skipped while getDetector returns null.
 */
package app.vision

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.pyrls.pyrls_vision.PyrlsVisionPlugin
import androidx.camera.view.PreviewView
import io.flutter.plugin.platform.PlatformView

class VisionPlatformView(context: Context, private val plugin: PyrlsVisionPlugin) : PlatformView {
    private val container = RelativeLayout(context)
    private val cameraView = PreviewView(context)

    init {
        container.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        container.gravity = Gravity.CENTER

        val displayMetrics = context.resources.displayMetrics
        // Uses the screen's shorter side so the square fits in both orientations; 1080x2340 gives
        // 1080.
        val side = minOf(displayMetrics.heightPixels, displayMetrics.widthPixels)

        cameraView.setBackgroundColor(Color.BLACK)
        cameraView.layoutParams = ViewGroup.LayoutParams(side, side)
        // FILL_CENTER fills the square and crops the part of the camera frame that does not fit.
        cameraView.scaleType = PreviewView.ScaleType.FILL_CENTER
        cameraView.implementationMode = PreviewView.ImplementationMode.COMPATIBLE

        container.addView(cameraView)
    }

    override fun getView(): View = container

    override fun onFlutterViewAttached(flutterView: View) {
        super.onFlutterViewAttached(flutterView)
        // The preview is bound to the detector here, not in init, so it only starts once Flutter
        // has attached the view.
        attachCameraView()
    }

    override fun dispose() {
        controller?.destroy()
        controller?.setPreview(null)
    }

    override fun onFlutterViewDetached() {
        super.onFlutterViewDetached()
        controller?.stopCamera()
        controller?.setPreview(null)
    }

    fun attachCameraView() {
        controller?.setPreview(cameraView)
        // The callback result is ignored here.
        controller?.setCallback { }
    }

    val controller: CameraDetector?
        get() = plugin.getDetector()
}
