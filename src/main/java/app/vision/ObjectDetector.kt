/*
 * Loads a TFLite model from visionDirectory through the Play services runtime and runs it on
 * camera bitmaps. initialize chains three asynchronous Tasks: runtime init, a GPU availability
 * check, then interpreter creation. Creation reads the tensor shapes that size the input and build
 * the DetectionPostProcessor. recognize only produces results after initialize has reported true.
 * It crops, scales and rotates the frame, normalizes its pixels into a reused TensorBuffer, runs
 * the model and decodes the boxes. The flags isProcessing, isDestroying and isInitializing gate
 * these calls, and requestCopy makes the next frame also return a copy of the processed bitmap.
 */
package app.vision

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Size
import app.vision.VisionLog.logError
import com.google.android.gms.tflite.gpu.support.TfLiteGpu
import com.google.android.gms.tflite.java.TfLite
import com.google.android.gms.tflite.java.TfLiteInitializationOptions
import com.pyrls.pyrls_vision.PyrlsImageProcessingUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.tensorflow.lite.DataType
import org.tensorflow.lite.InterpreterApi
import org.tensorflow.lite.gpu.GpuDelegate
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer
import unnamed.BoundingBox
import java.io.File
import kotlin.math.max

class ObjectDetector(
    private val context: Context,
    private val visionDirectory: File,
    private val labels: List<String>
) {
    /**
     * Lazy, so TfLite.initialize runs once, and every later initialize call attaches its listeners
     * to the same Task. A failed Task stays failed, so later calls are reported false too.
     */
    private val initTask by lazy {
        TfLite.initialize(
            context,
            TfLiteInitializationOptions.builder().setEnableGpuDelegateSupport(true).build()
        )
    }

    private var interpreter: InterpreterApi? = null
    /**
     * While set, a further recognize call returns null instead of running.
     */
    private var isProcessing = false
    private var isDestroying = false
    private var isInitializing = false
    /**
     * A one-shot request, consumed by the next preprocess.
     */
    private var isCopyRequested = false

    /**
     * Stays all zeros until interpreter creation reads the real shape.
     */
    private var outputShape: IntArray = intArrayOf(0, 0, 0)

    /**
     * Overwritten from the input tensor during initialization.
     */
    var inputSize: Size = Size(640, 640)
    private var inputShape: IntArray = intArrayOf(0, 0, 0)
    private var rotationDegrees = 0
    private var pixels: IntArray = intArrayOf()
    private var normalizedPixels = floatArrayOf()
    /**
     * Drops the batch dimension from a 4-D shape, so [1,640,640,3] becomes [640,640,3]. It is
     * evaluated once on first use, so it keeps the shape seen at that moment.
     */
    private val normalizedInputShape by lazy {
        if (inputShape.size == 4) inputShape.copyOfRange(1, inputShape.size) else inputShape
    }
    private var inputBuffer: TensorBuffer? = null
    private var postProcessor: DetectionPostProcessor? = null

    fun initialize(callback: ((Boolean) -> Unit)?) {
        logError("START DETECTOR SETUP AT $visionDirectory")

        if (isDestroying) {
            logError("STOP DETECTOR SETUP", "Interpreter is being destroyed")
            callback?.invoke(false)
            return
        }

        // Reports true even while creation is still in progress, before the interpreter exists.
        if (interpreter != null || isInitializing) {
            logError("STOP DETECTOR SETUP", "Interpreter is already created or creating")
            callback?.invoke(true)
            return
        }

        this.isInitializing = true

        val file = File(visionDirectory, "android_model.tflite")

        // Runs only after the TfLite runtime has initialized. A missing model file ends setup with
        // false.
        val onSuccessListener: (Void?) -> Unit = {
            logError("TFLITE initialize successful")

            if (!file.exists()) {
                logError("VISION FILE IS NOT AT $file")
                isInitializing = false
                callback?.invoke(false)
            } else {
                try {
                    // The try covers only scheduling the continuation. An exception thrown inside
                    // it fails the returned Task, whose failure listener below reports false.
                    TfLiteGpu.isGpuDelegateAvailable(context).continueWith { gpuTaskResult ->
                        val interpreterOptions = InterpreterApi.Options()
                            .setRuntime(InterpreterApi.Options.TfLiteRuntime.FROM_SYSTEM_ONLY)

                        // Uses the GPU delegate when one is available, otherwise the CPU with four
                        // threads.
                        if (gpuTaskResult.result) {
                            logError("GPU delegate")
                            interpreterOptions.addDelegate(GpuDelegate())
                        } else {
                            logError("4 THREADS")
                            interpreterOptions.setNumThreads(4)
                        }

                        interpreter = InterpreterApi.create(file, interpreterOptions)
                        logError("Interpreter created")

                        inputShape = interpreter?.getInputTensor(0)?.shape() ?: throw IllegalStateException("No input shape")
                        outputShape = interpreter?.getOutputTensor(0)?.shape() ?: throw IllegalStateException("No output shape")

                        // The output is read as [batch, attributes, anchors]. For example,
                        // [1,6,8400] gives 2 class scores across 8400 anchors.
                        val numAttr = outputShape[1]
                        val numAnchors = outputShape[2]

                        logError("Input shape: $inputShape, Output shape: $outputShape")

                        // A 3 in dimension 1 is taken as a channels-first [1,3,H,W] layout,
                        // otherwise the layout is channels-last [1,H,W,3].
                        if (inputShape[1] == 3) {
                            inputSize = Size(inputShape[2], inputShape[3])
                        } else {
                            inputSize = Size(inputShape[1], inputShape[2])
                        }

                        logError("Tensor size: $inputSize")

                        postProcessor = DetectionPostProcessor(
                            numAnchors = numAnchors,
                            numAttributes = numAttr,
                            labels = labels
                        )

                        // The flag is cleared before the callback, so a callback that calls
                        // initialize again reaches the already-created check.
                        isInitializing = false
                        callback?.invoke(true)
                    }.addOnFailureListener { e ->
                        logError("Cannot initialize interpreter", e)
                        // Closes any interpreter created before the failure, so a later initialize
                        // can start over.
                        interpreter?.close()
                        interpreter = null
                        isInitializing = false
                        callback?.invoke(false)
                    }
                } catch (e: Exception) {
                    logError("Cannot initialize interpreter", e)
                    isInitializing = false
                    callback?.invoke(false)
                }
            }
        }

        val onFailureListener: (Exception) -> Unit = { e ->
            logError("Cannot initialize interpreter", e.message, e.stackTrace)
            isInitializing = false
            callback?.invoke(false)
        }

        initTask.addOnSuccessListener(onSuccessListener)
            .addOnFailureListener(onFailureListener)
    }

    /**
     * Blocks the calling thread for about one second in total. During that time isDestroying makes
     * initialize report false and recognize return null.
     */
    fun destroy() {
        this.isDestroying = true

        runBlocking {
            delay(500)
            logError("Destroying interpreter")

            interpreter?.close()
            interpreter = null
            postProcessor = null

            delay(500)

            isDestroying = false
        }
    }

    /**
     * Returns null when busy, when not initialized, while destroying, or after any exception.
     * Otherwise it returns the detections, which are null if there is no post-processor, paired
     * with the requested copy or null.
     */
    fun recognize(bitmap: Bitmap, rotation: Int): Pair<List<BoundingBox>?, Bitmap?>? {
        if (isProcessing || interpreter == null || isDestroying) return null

        isProcessing = true
        this.rotationDegrees = rotation
        // A new output buffer is allocated on each call, sized from the shape read at
        // initialization.
        val outputBuffer = TensorBuffer.createFixedSize(outputShape, TensorConfig.outputDataType())

        try {
            val (inputBuffer, bitmapCopy) = preprocess(bitmap)
            interpreter!!.run(inputBuffer.buffer, outputBuffer.buffer)
            val detections = postProcessor?.decodeDetections(outputBuffer.floatArray)
            // isProcessing is reset on both the success path and the failure path, so one failed
            // frame does not block later ones.
            isProcessing = false
            return Pair(detections, bitmapCopy)
        } catch (e: Exception) {
            logError("Error processing image $e", e.message, e.stackTrace)
            isProcessing = false
        }

        return null
    }

    /**
     * Reuses the pixel arrays and reallocates them only when the bitmap size changes. A 640x640
     * bitmap needs 409600 ints and 1228800 floats, which is three per pixel.
     */
    private fun fillInputBuffer(bitmap: Bitmap, buffer: TensorBuffer) {
        val shape = intArrayOf(bitmap.height, bitmap.width, 3)

        if (pixels.size != bitmap.width * bitmap.height) {
            pixels = IntArray(bitmap.width * bitmap.height)
        }

        if (normalizedPixels.size != bitmap.width * bitmap.height * 3) {
            normalizedPixels = FloatArray(bitmap.width * bitmap.height * 3)
        }

        // Reads packed ARGB ints row by row, using the bitmap width as the stride.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        PyrlsImageProcessingUtil.nativeNormalizePixelsToFloatArray(pixels, normalizedPixels)

        buffer.loadArray(normalizedPixels, shape)
    }

    // Center-crops the bitmap to a square, scales it to 640px and rotates it.
    private fun preprocess(bitmap: Bitmap): Pair<TensorBuffer, Bitmap?> {
        // The scale target is fixed at 640 and does not depend on inputSize. For example, a
        // 1080x1920 frame is cropped at y=420 to 1080x1080 and then scaled by 640/1080, about
        // 0.593.
        val tensorSize = 640f
        var x = 0
        var y = 0
        var width = bitmap.width

        if (bitmap.width < bitmap.height) {
            x = 0
            y = max((bitmap.height - bitmap.width) / 2, 0)
            width = bitmap.width
        } else {
            x = max((bitmap.width - bitmap.height) / 2, 0)
            y = 0
            width = bitmap.height
        }

        val scale = tensorSize / width.toFloat()
        val matrix = Matrix()
        matrix.postScale(scale, scale)
        // Rotation is applied after scaling, so a 90-degree turn of the square crop keeps it 640
        // by 640.
        matrix.postRotate(rotationDegrees.toFloat())

        // The last argument turns on filtered scaling only for frames whose copy was requested.
        val processedBitmap = Bitmap.createBitmap(
            bitmap,
            x,
            y,
            width,
            width,
            matrix,
            isCopyRequested
        )

        val bitmapCopy = if (isCopyRequested) {
            // The copy is an immutable ARGB_8888 bitmap, and making it clears the request.
            processedBitmap.copy(Bitmap.Config.ARGB_8888, false).also { isCopyRequested = false }
        } else {
            null
        }

        // A new input buffer is allocated only when none exists yet or its shape differs from the
        // model's input.
        if (inputBuffer != null) {
            if (!inputBuffer?.shape.contentEquals(normalizedInputShape)) {
                inputBuffer = TensorBuffer.createFixedSize(normalizedInputShape, DataType.FLOAT32)
            }
        } else {
            inputBuffer = TensorBuffer.createFixedSize(normalizedInputShape, DataType.FLOAT32)
        }

        fillInputBuffer(processedBitmap, inputBuffer!!)
        return Pair(inputBuffer!!, bitmapCopy)
    }

    /**
     * Makes the next recognize return a copy of the processed bitmap alongside its detections.
     */
    fun requestCopy() {
        isCopyRequested = true
    }
}
