/*
 * Checks the camera permission flow through the host. setCallback asks only once, and a grant for
 * the asked request code starts the camera. Other request codes are ignored, and a denial reports
 * the error.
 */
package app.vision

import android.Manifest
import android.os.Looper
import example.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraPermissionTest {
    /**
     * Each test gets a new activity and plug-in. No permission is granted up front, so setCallback
     * has to ask.
     */
    private val host = Host.start().apply { attach() }
    private val detector = host.plugin.getDetector()!!
    private var started: Boolean? = null

    private fun messages(): List<Pair<String, Any?>> {
        shadowOf(Looper.getMainLooper()).idle()
        return host.received.map { it.first.substringAfterLast('.') to it.second }
    }

    @Test
    fun asksOnceAndAGrantStartsTheCamera() {
        host.installModel()
        detector.setCallback { started = it }
        val request = shadowOf(host.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        detector.setCallback { started = it }
        // The same request object shows that the second setCallback asked for nothing new.
        assertSame(request, shadowOf(host.activity).lastRequestedPermission)

        assertTrue(host.answerPermission(request.requestCode, true))
        // After a grant, the test expects a sendError with index 0 and no message, then
        // setRunning(true) once the camera is bound.
        assertEquals(listOf("sendError" to listOf(0, null), "setRunning" to listOf(true)), messages())
        assertEquals(true, started)
    }

    @Test
    fun otherCodesAreLeftAndADenialReportsTheError() {
        detector.setCallback { started = it }
        val requestCode = shadowOf(host.activity).lastRequestedPermission.requestCode
        // A code the detector did not issue is left to other listeners: the answer is false, with
        // no messages and no callback.
        assertFalse(host.answerPermission(requestCode + 1, true))
        assertEquals(emptyList<Any>(), messages())
        assertEquals(null, started)

        assertTrue(host.answerPermission(requestCode, false))
        assertEquals(listOf("sendError" to listOf(0, "Lumascan cannot run without camera access.")), messages())
        assertEquals(false, started)
    }
}
