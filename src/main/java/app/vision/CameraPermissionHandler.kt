package app.vision

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import b7.o_2
import r6.n_2
import unnamed.ErrorType

abstract class CameraPermissionHandler(
    private val activity: Activity,
    private val egressDelegate: DartApiBridge
) : n_2 {
    abstract fun getActivity(): Activity
    abstract fun getEgressDelegate(): DartApiBridge
    abstract fun onPermissionGranted()
    abstract fun onPermissionDenied()

    /**
     * Set when a request starts and reset only by a result with the matching code. If that result
     * never arrives, every later request is refused.
     */
    private var permissionRequested = false

    fun hasCameraPermission(): Boolean =
        Z.a_2.checkSelfPermission(getActivity().baseContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    fun requestCameraPermission() {
        if (permissionRequested) {
            VisionLog.logError("PERMISSION LISTENER", "BLOCKING DUPLICATE PERMISSION REQUEST")
            return
        }
        permissionRequested = true
        Y.b_2.g(getActivity(), cameraPermissions, CAMERA_PERMISSION_REQUEST_CODE)
    }

    override fun b(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        VisionLog.logError("ON_REQUEST_PERMISSION_RESULT $requestCode $permissions $grantResults")
        // Results for other request codes are left unhandled and return false.
        if (requestCode != CAMERA_PERMISSION_REQUEST_CODE) {
            return false
        }

        // An empty result array counts as denied. Only the first entry is read, since only the
        // camera permission is requested.
        val granted = grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED

        // Reset before the callbacks run, so a callback can start a new request.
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
        getEgressDelegate().sendError(ErrorType.PERMISSIONS, "Lumascan cannot run without camera access.")
    }

    fun clearPermissionError() {
        VisionLog.logError("CLEAR PERMISSION ERROR")
        // Reports the same error type with a null message after a grant.
        getEgressDelegate().sendError(ErrorType.PERMISSIONS, null)
    }

    companion object {
        private const val CAMERA_PERMISSION_REQUEST_CODE = 9796

        val cameraPermissions = o_2.d(Manifest.permission.CAMERA).toTypedArray()
    }
}
