package app.vision

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.pyrls.pyrls_vision.PyrlsVisionPlugin
import io.flutter.plugin.platform.k_2
import S.l_2

/**
 * Square camera preview centered in a container that fills the parent.
 */
class VisionPlatformView(context: Context, private val plugin: PyrlsVisionPlugin) : k_2 {
    private val container = RelativeLayout(context)
    private val cameraView = l_2(context)

    init {
        container.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        container.gravity = Gravity.CENTER

        val displayMetrics = context.resources.displayMetrics
        // The shorter screen side keeps the square inside the screen in either orientation, e.g.
        // 1080x2340 gives 1080x1080.
        val side = minOf(displayMetrics.heightPixels, displayMetrics.widthPixels)

        cameraView.setBackgroundColor(Color.BLACK)
        cameraView.layoutParams = ViewGroup.LayoutParams(side, side)
        cameraView.scaleType = l_2.f_2.FILL_CENTER
        cameraView.implementationMode = l_2.d_2.COMPATIBLE

        container.addView(cameraView)
    }

    override fun getView(): View = container

    /**
     * The camera view is attached only after the superclass call returns.
     */
    override fun b(flutterView: View) {
        super.b(flutterView)
        attachCameraView()
    }

    override fun a() {
        controller?.destroy()
        controller?.setPreview(null)
    }

    override fun e() {
        super.e()
        controller?.stopCamera()
        controller?.setPreview(null)
    }

    fun attachCameraView() {
        controller?.setPreview(cameraView)
        // The callback result is ignored here.
        controller?.setCallback { }
    }

    /**
     * Read from the plugin on every access, so it may be null or a different detector each time;
     * every use goes through ?. .
     */
    val controller: CameraDetector?
        get() = plugin.getDetector()
}
