package app.vision

import android.content.Context
import com.pyrls.pyrls_vision.PyrlsVisionPlugin
import io.flutter.plugin.platform.k_2
import io.flutter.plugin.platform.l_2
import r6.o_2

class VisionViewFactory(private val plugin: PyrlsVisionPlugin) : l_2(o_2.a_5) {
    /**
     * Every call builds a new view; viewId and args are ignored.
     */
    override fun a(context: Context, viewId: Int, args: Any?): k_2 =
        VisionPlatformView(context, plugin)
}
