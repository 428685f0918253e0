/*
 * Creates a new VisionPlatformView each time Flutter asks for one, and all of them share the same
 * plugin; the view id and args are ignored.
 */
package app.vision

import android.content.Context
import com.pyrls.pyrls_vision.PyrlsVisionPlugin
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class VisionViewFactory(private val plugin: PyrlsVisionPlugin) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
        VisionPlatformView(context, plugin)
}
