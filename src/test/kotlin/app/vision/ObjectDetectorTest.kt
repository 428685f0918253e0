/*
 * Checks ObjectDetector end to end with the bundled model and with missing or broken ones. Also
 * checks DetectionPostProcessor's decoding and overlap suppression on hand-made output, and the
 * native pixel normalisation.
 */
package app.vision

import android.graphics.Bitmap
import android.os.Looper
import com.pyrls.pyrls_vision.PyrlsImageProcessingUtil
import example.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.BoundingBox
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ObjectDetectorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val frame = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)

    /**
     * initialize reports on the main looper, so the result is read only after idling it; null
     * would mean no report came.
     */
    private fun initialized(directory: File): Pair<ObjectDetector, Boolean?> {
        val detector = ObjectDetector(context, directory, listOf("person", "car", "dog"))
        var result: Boolean? = null
        detector.initialize { result = it }
        shadowOf(Looper.getMainLooper()).idle()
        return detector to result
    }

    @Test
    fun recognizesFramesAndCopiesOnlyTheRequestedOne() {
        val directory = File(context.filesDir, "vision").apply { mkdirs() }
        File(Host.MODEL).copyTo(File(directory, "android_model.tflite"))
        val (detector, initialized) = initialized(directory)
        assertEquals(true, initialized)

        // Rotation 90 on a 1280 by 720 frame; the boxes come back highest confidence first.
        val (detections, copy) = detector.recognize(frame, 90)!!
        assertEquals(
            listOf(BoundingBox(75f, 75f, 125f, 125f, 0.95f, 1, "car"), BoundingBox(220f, 220f, 420f, 420f, 0.9f, 0, "person")),
            detections
        )
        // A copy comes only for the frame after requestCopy, and only for that one frame. It is
        // 640 by 640 whatever the frame's size.
        assertNull(copy)
        detector.requestCopy()
        val copied = detector.recognize(frame, 90)!!.second!!
        assertEquals(640 to 640, copied.width to copied.height)
        assertNull(detector.recognize(frame, 90)!!.second)
    }

    @Test
    fun withoutAReadableModelInitializeFailsAndRecognizeGivesNull() {
        // A directory that does not exist.
        val (detector, initialized) = initialized(File(context.filesDir, "empty"))
        assertEquals(false, initialized)
        assertNull(detector.recognize(frame, 0))

        val broken = File(context.filesDir, "broken").apply { mkdirs() }
        // A model file that is not a model makes initialize fail, and calling it again fails the
        // same way instead of throwing.
        File(broken, "android_model.tflite").writeText("not a model\n")
        val (brokenDetector, brokenInitialized) = initialized(broken)
        assertEquals(false, brokenInitialized)
        var again: Boolean? = null
        brokenDetector.initialize { again = it }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, again)
    }

    @Test
    fun decodingKeepsScoresAboveTheThresholdAndSuppressesOverlaps() {
        val processor = DetectionPostProcessor(numAnchors = 2, numAttributes = 5, labels = listOf("person"))
        // Anchor 0 scores exactly 0.7, anchor 1 just above it.
        val decoded = processor.decodeDetections(floatArrayOf(10f, 20f, 10f, 20f, 4f, 4f, 4f, 4f, 0.7f, 0.71f))
        assertEquals(listOf(BoundingBox(18f, 18f, 22f, 22f, 0.71f, 0, "person")), decoded)

        // Against strong (area 100), overlapping shares an area of 40, an IoU of 0.4, and is
        // suppressed. Apart shares 39, an IoU of 0.39, and is kept. The output is highest
        // confidence first whatever the input order.
        val strong = BoundingBox(0f, 0f, 10f, 10f, 0.9f, 0, "person")
        val overlapping = BoundingBox(0f, 0f, 10f, 4f, 0.8f, 0, "person")
        val apart = BoundingBox(0f, 0f, 10f, 3.9f, 0.8f, 0, "person")
        assertEquals(listOf(strong), processor.nonMaxSuppression(listOf(overlapping, strong)))
        assertEquals(listOf(strong, apart), processor.nonMaxSuppression(listOf(apart, strong)))
    }

    @Test
    fun nativeNormalizationGivesRedGreenBlueOver255() {
        val out = FloatArray(3)
        // Alpha is dropped: the expected values are 0x33, 0x66 and 0xCC over 255, compared with no
        // tolerance.
        PyrlsImageProcessingUtil.nativeNormalizePixelsToFloatArray(intArrayOf(0xFF3366CC.toInt()), out)
        assertArrayEquals(floatArrayOf(0x33 / 255f, 0x66 / 255f, 0xCC / 255f), out, 0f)
    }
}
