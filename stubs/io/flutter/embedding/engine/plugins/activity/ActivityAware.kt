// Stand-in for the Flutter embedding's ActivityAware and ActivityPluginBinding (the Flutter host
// program is not served): the host implements the binding and calls the plug-in back.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)

    fun onDetachedFromActivityForConfigChanges()

    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)

    fun onDetachedFromActivity()
}

interface ActivityPluginBinding {
    val activity: Activity

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener)

    fun removeRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener)
}
