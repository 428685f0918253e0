/*
 * Drives the plug-in from Kotlin the way a Flutter host would, under Robolectric. Host is at once
 * the engine's messenger, its view registry and its activity binding, so every message the plug-in
 * sends towards Dart lands in received, and every handler it sets can be called as Dart would call
 * it. The order of use is start, installModel, attach and showView, then answering the permission
 * prompt and delivering frames. Replies and results come back on the main looper, so idleUntil
 * drains it between steps. HostExample.run strings these steps together for one run driven by
 * system properties, then detaches everything in reverse.
 */
package example

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.View
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.pyrls.pyrls_vision.PyrlsVisionPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.plugin.platform.PlatformViewRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer

/**
 * The host's activity, a LifecycleOwner as a Flutter activity is.
 */
class HostActivity : Activity(), LifecycleOwner {
    /**
     * Always reports RESUMED and ignores observers, so anything that checks or watches this owner
     * sees a running activity.
     */
    override val lifecycle: Lifecycle = object : Lifecycle() {
        override val currentState = State.RESUMED

        override fun addObserver(observer: LifecycleObserver) {}

        override fun removeObserver(observer: LifecycleObserver) {}
    }
}

/**
 * The Flutter host's part: the engine's messenger with Dart behind it, which prints and keeps each
 * message that Dart receives and answers it, the view registry and the activity binding.
 */
class Host(override val activity: HostActivity) : BinaryMessenger, PlatformViewRegistry, ActivityPluginBinding {
    /**
     * One plug-in per host; attach hands it this host as both the engine and the activity binding.
     */
    val plugin = PyrlsVisionPlugin()
    /**
     * Passes this host twice, as the binary messenger and as the platform view registry.
     */
    val engine = FlutterPlugin.FlutterPluginBinding(activity.applicationContext, this, this)
    /**
     * Each message sent towards Dart, as its full channel name and its decoded arguments, in
     * sending order.
     */
    val received = mutableListOf<Pair<String, Any?>>()
    private val factories = mutableMapOf<String, PlatformViewFactory>()
    /**
     * Handlers the plug-in set for Dart's calls, keyed by channel; dartCalls looks them up here.
     */
    private val handlers = mutableMapOf<String, BinaryMessenger.BinaryMessageHandler>()
    private val listeners = mutableListOf<PluginRegistry.RequestPermissionsResultListener>()

    /**
     * Plays Dart: decodes the arguments, records them and answers at once with the list [null],
     * which NativeToDartApi.send reads as a success with the value null.
     */
    override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
        val args = StandardMessageCodec.INSTANCE.decodeMessage(message)
        println("Dart received ${channel.substringAfterLast('.')} $args")
        received += channel to args
        callback?.reply(StandardMessageCodec.INSTANCE.encodeMessage(listOf(null)))
    }

    /**
     * A null handler removes the channel, so after onDetachedFromEngine, dartCalls fails with
     * NoSuchElementException.
     */
    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * Gives true only for the first factory under an id; a later one replaces it and gives false.
     */
    override fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory) =
        factories.put(viewTypeId, factory) == null

    override fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        listeners += listener
    }

    override fun removeRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        listeners -= listener
    }

    /**
     * Copies the model and labels into filesDir/vision under the names the detector reads,
     * overwriting earlier copies; the default paths are relative to the working directory.
     */
    fun installModel(model: String = MODEL, labels: String = LABELS) {
        val vision = File(activity.filesDir, "vision").apply { mkdirs() }
        File(model).copyTo(File(vision, "android_model.tflite"), true)
        File(labels).copyTo(File(vision, "labels.txt"), true)
    }

    /**
     * The engine must come first: onAttachedToActivity builds the CameraDetector with the lateinit
     * bridge that onAttachedToEngine sets, and reading that bridge earlier would throw.
     */
    fun attach() {
        plugin.onAttachedToEngine(engine)
        plugin.onAttachedToActivity(this)
    }

    /** Dart's AndroidView("pyrls_vision") is created and attached. */
    fun showView(): PlatformView =
        factories.getValue("pyrls_vision").create(activity, 0, null).also { it.onFlutterViewAttached(View(activity)) }

    /** Dart calls a DartToNativeApi method; gives the decoded reply. */
    fun dartCalls(method: String): Any? {
        // The reply is kept only if the handler answers inside onMessage; an answer that comes
        // later leaves the result null.
        var answer: Any? = null
        handlers.getValue("dev.flutter.pigeon.pyrls_vision.DartToNativeApi.$method")
            .onMessage(null) { answer = StandardMessageCodec.INSTANCE.decodeMessage(it) }
        return answer
    }

    /** The user answers the activity's permission prompt; the activity hands the result on. */
    fun answerPermission(requestCode: Int, granted: Boolean): Boolean {
        // Robolectric's application is also granted the permission, so later checks of it pass
        // after a grant.
        if (granted) shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Iterates a copy, so a listener that removes itself during its callback does not disturb
        // the list. The result is true when any listener claims the request code.
        return listeners.toList()
            .map { it.onRequestPermissionsResult(requestCode, arrayOf(Manifest.permission.CAMERA), intArrayOf(result)) }
            .contains(true)
    }

    /** Runs the main looper until Dart has received the method, or about five seconds passed. */
    fun idleUntil(method: String) {
        // Fifty rounds of idling and a 100 ms sleep give about five seconds. On timeout it returns
        // quietly, so the caller's own checks are what fail.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (received.any { it.first.endsWith(".$method") }) return
            Thread.sleep(100)
        }
    }

    companion object {
        const val MODEL = "stubs/model/android_model.tflite"
        const val LABELS = "stubs/model/labels.txt"

        /**
         * setup takes the activity through create, start and resume before the host wraps it.
         */
        fun start() = Host(Robolectric.buildActivity(HostActivity::class.java).setup().get())
    }
}

/**
 * The host example: mvn -q test -Dtest=HostExample [-Dmodel=..] [-Dlabels=..] [-Dframes=a.jpg,b.png] [-Dgrant=false]
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val host = Host.start()
        val activity = host.activity
        // The model and labels properties override the bundled files.
        host.installModel(System.getProperty("model", Host.MODEL), System.getProperty("labels", Host.LABELS))
        host.attach()
        val view = host.showView()
        // The request is null when none was made, as when the permission is already granted. A
        // grant property of anything but "false", or no grant property at all, grants it.
        shadowOf(activity).lastRequestedPermission?.let {
            host.answerPermission(it.requestCode, System.getProperty("grant") != "false")
        }
        // setRunning arrives once the camera is bound after a grant.
        host.idleUntil("setRunning")
        // Each file named in frames is decoded to a bitmap; without the property, one blank 1280
        // by 720 frame is used.
        val frames = System.getProperty("frames")?.split(',')?.map { File(it).readBytes() }
            ?.map { BitmapFactory.decodeByteArray(it, 0, it.size) }
            ?: listOf(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888))
        // Asked before the frames arrive, so the first frame analysed after it is saved and
        // sendFiles follows.
        println("Dart calls requestCopy: ${host.dartCalls("requestCopy")}")
        // Each frame goes to the analyzer that the detector bound through the shared camera
        // provider.
        frames.forEach { ProcessCameraProvider.getInstance(activity).get().deliverFrame(it, 0) }
        host.idleUntil("sendFiles")
        // Teardown runs in the reverse order of setup; the final idle runs whatever the detaching
        // posted to the main looper.
        view.onFlutterViewDetached()
        view.dispose()
        host.plugin.onDetachedFromActivity()
        host.plugin.onDetachedFromEngine(host.engine)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
