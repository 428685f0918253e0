// Stand-in for the Flutter embedding's PathUtils (the Flutter host program is not served).
package io.flutter.util

import android.content.Context

object PathUtils {
    @JvmStatic
    fun getFilesDir(context: Context): String = context.filesDir.path
}
