/*
 * Joins a message and up to three optional values with spaces, skipping nulls, and logs the result
 * at error level under one tag. For example, logError("a", null, 2) logs "a 2".
 */
package app.vision

import android.util.Log

object VisionLog {
    fun logError(msg: Any, x: Any? = null, y: Any? = null, z: Any? = null) {
        var message = msg.toString()
        x?.let {
            message += " " + it.toString()
        }
        y?.let {
            message += " " + it.toString()
        }
        z?.let {
            message += " " + it.toString()
        }
        Log.e(
            "LUMASCAN",
            message
        )
    }
}
