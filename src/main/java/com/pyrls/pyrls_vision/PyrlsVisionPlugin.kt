/*
 * Connects the Flutter host to the vision code. Attaching to the engine builds the bridge towards
 * Dart, registers the view factory and answers Dart's requestCopy. Each activity attachment builds
 * a fresh CameraDetector and registers it for permission results. The engine must be attached
 * before any activity, because the detector is built with the bridge.
 */
package com.pyrls.pyrls_vision

import app.vision.CameraDetector
import app.vision.DartApiBridge
import app.vision.VisionViewFactory
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import unnamed.DartToNativeApi
import unnamed.NativeToDartApi

/**
 * The plug-in that the Flutter host attaches: it registers the "pyrls_vision" view, answers
 * Dart's calls and keeps one CameraDetector for the current activity.
 */
class PyrlsVisionPlugin : FlutterPlugin, ActivityAware, DartToNativeApi {
    private lateinit var bridge: DartApiBridge
    private var activityBinding: ActivityPluginBinding? = null
    private var detector: CameraDetector? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        bridge = DartApiBridge(NativeToDartApi(binding.binaryMessenger))
        binding.platformViewRegistry.registerViewFactory("pyrls_vision", VisionViewFactory(this))
        DartToNativeApi.setUp(binding.binaryMessenger, this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        DartToNativeApi.setUp(binding.binaryMessenger, null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        val cameraDetector = CameraDetector(binding.activity, bridge)
        // The detector receives the activity's permission results, which a camera start waits on
        // when it has to ask.
        binding.addRequestPermissionsResultListener(cameraDetector)
        activityBinding = binding
        detector = cameraDetector
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    /**
     * A configuration change is handled as a full detach followed by a fresh attach, so the new
     * activity gets a new detector.
     */
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onDetachedFromActivity() {
        // The listener is removed through the binding it was added to, so this must run before the
        // binding is dropped.
        detector?.let { activityBinding?.removeRequestPermissionsResultListener(it) }
        activityBinding = null
        detector = null
    }

    fun getDetector(): CameraDetector? = detector

    /**
     * Does nothing while no activity is attached.
     */
    override fun requestCopy() {
        detector?.requestCopy()
    }
}
