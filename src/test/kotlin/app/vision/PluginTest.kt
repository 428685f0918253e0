/*
 * Checks the plug-in through the host as Flutter would use it. It covers the shape of the view it
 * creates and the path from attaching that view through camera start, frame analysis and a copy
 * request, to detaching.
 */
package app.vision

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.ViewGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    private val host = Host.start().apply { attach() }

    private fun lastMessage() = host.received.last().let { it.first.substringAfterLast('.') to it.second }

    @Test
    fun theViewIsABlackSquareOfTheShorterScreenSide() {
        val container = host.showView().getView() as ViewGroup
        val preview = container.getChildAt(0) as PreviewView
        val metrics = host.activity.resources.displayMetrics
        // The preview is a square as wide as the shorter display side, on black, inside a
        // container that fills the Flutter view.
        val side = minOf(metrics.widthPixels, metrics.heightPixels)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT to ViewGroup.LayoutParams.MATCH_PARENT, container.layoutParams.run { width to height })
        assertEquals(side to side, preview.layoutParams.run { width to height })
        assertEquals(Color.BLACK, (preview.background as ColorDrawable).color)
    }

    @Test
    fun theAttachedViewRunsTheCameraIntoDart() {
        host.installModel()
        // The permission is granted before the view is shown, so no prompt is needed and attaching
        // the view is expected to start the camera.
        shadowOf(host.activity.application).grantPermissions(Manifest.permission.CAMERA)
        val view = host.showView()
        host.idleUntil("setRunning")
        assertEquals("setRunning" to listOf(true), lastMessage())

        // The provider is a single shared instance, so frames given to it reach the analyzer the
        // detector bound.
        val camera = ProcessCameraProvider.getInstance(host.activity).get()
        val frame = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
        camera.deliverFrame(frame, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // One flag for each line of the installed labels file, in file order.
        assertEquals("sendData" to listOf(listOf(true, true, false)), lastMessage())

        // [null] is the success reply to requestCopy; the next frame is then saved and reported
        // with sendFiles.
        assertEquals(listOf(null), host.dartCalls("requestCopy"))
        camera.deliverFrame(frame, 0)
        host.idleUntil("sendFiles")
        assertEquals("sendFiles", lastMessage().first)

        // Detaching the view is expected to stop the camera and report setRunning(false).
        view.onFlutterViewDetached()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("setRunning" to listOf(false), lastMessage())
    }
}
