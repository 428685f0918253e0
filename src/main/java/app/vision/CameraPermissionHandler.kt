/*
 * Runs the Android camera permission flow for a Flutter plugin. requestCameraPermission sends a
 * system request under a fixed code, and the result comes back to onRequestPermissionsResult,
 * which calls the subclass's granted or denied hook. The permissionRequested flag links the two
 * calls so that only one request is pending at a time. Dart is told through the egress delegate: a
 * message on denial, and a null message on grant.
 */
package app.vision

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener
import unnamed.DartError

/**
 * Every method below reaches the activity and the bridge through the abstract getters, so
 * subclasses decide what those return.
 */
abstract class CameraPermissionHandler(
    private val activity: Activity,
    private val egressDelegate: DartApiBridge
) : RequestPermissionsResultListener {
    abstract fun getActivity(): Activity
    abstract fun getEgressDelegate(): DartApiBridge
    abstract fun onPermissionGranted()
    abstract fun onPermissionDenied()

    /**
     * Set when a request is sent and reset only when a result with this class's code arrives;
     * while it is true, more requests are dropped.
     */
    private var permissionRequested = false

    /**
     * Only reads the current state; it never prompts the user.
     */
    fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(getActivity().baseContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    fun requestCameraPermission() {
        if (permissionRequested) {
            VisionLog.logError("PERMISSION LISTENER", "BLOCKING DUPLICATE PERMISSION REQUEST")
            return
        }
        permissionRequested = true
        ActivityCompat.requestPermissions(getActivity(), cameraPermissions, CAMERA_PERMISSION_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        VisionLog.logError("ON_REQUEST_PERMISSION_RESULT $requestCode $permissions $grantResults")
        // Returning false leaves results with other codes to other listeners.
        if (requestCode != CAMERA_PERMISSION_REQUEST_CODE) {
            return false
        }

        // Only the first entry counts, which is CAMERA because cameraPermissions holds just that
        // one; an empty array counts as denied.
        val granted = grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED

        // Reset before the hooks run, so a hook can call requestCameraPermission again.
        permissionRequested = false

        if (granted) {
            clearPermissionError()
            onPermissionGranted()
            VisionLog.logError("ON_REQUEST_PERMISSION_RESULT $granted")
        } else {
            showPermissionError()
            onPermissionDenied()
            VisionLog.logError("ON_REQUEST_PERMISSION_RESULT $granted")
        }

        return true

    }

    fun showPermissionError() {
        VisionLog.logError("SHOW PERMISSIONS ERROR")
        getEgressDelegate().sendError(DartError.PERMISSIONS, "Lumascan cannot run without camera access.")
    }

    fun clearPermissionError() {
        VisionLog.logError("CLEAR PERMISSION ERROR")
        // A null message under the same PERMISSIONS code is how this class withdraws the earlier
        // denial message.
        getEgressDelegate().sendError(DartError.PERMISSIONS, null)
    }

    companion object {
        private const val CAMERA_PERMISSION_REQUEST_CODE = 9796

        val cameraPermissions = listOf(Manifest.permission.CAMERA).toTypedArray()
    }
}
