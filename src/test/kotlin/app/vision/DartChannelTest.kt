/*
 * Checks that each DartApiBridge send reaches Dart only once the main looper runs, in call order,
 * with the arguments NativeToDartApi encodes.
 */
package app.vision

import android.os.Looper
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.DartError
import unnamed.NativeToDartApi

@RunWith(RobolectricTestRunner::class)
class DartChannelTest {
    @Test
    fun bridgeSendsReachDartOnTheMainLooper() {
        val host = Host.start()
        val bridge = DartApiBridge(NativeToDartApi(host))
        bridge.sendFiles("id", "image.jpg", "data.json")
        bridge.sendData(listOf(true, null))
        bridge.sendError(DartError.PERMISSIONS, null)
        bridge.sendBoolean(null)
        bridge.sendRunningState(true)
        // Nothing has arrived yet, so the sends wait for the main looper.
        assertTrue(host.received.isEmpty())

        shadowOf(Looper.getMainLooper()).idle()
        val prefix = "dev.flutter.pigeon.pyrls_vision.NativeToDartApi."
        // PERMISSIONS travels as its index 0, and a null boolean is expected to arrive as false.
        assertEquals(
            listOf(
                prefix + "sendFiles" to listOf("id", "image.jpg", "data.json"),
                prefix + "sendData" to listOf(listOf(true, null)),
                prefix + "sendError" to listOf(0, null),
                prefix + "sendBoolean" to listOf(false),
                prefix + "setRunning" to listOf(true)
            ),
            host.received
        )
    }
}
