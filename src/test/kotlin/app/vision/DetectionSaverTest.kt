/*
 * Checks that saveDetections writes the frame as a JPEG and the detections as JSON into
 * filesDir/vision/detections/<id>, then sends Dart the id and both absolute paths.
 */
package app.vision

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import example.Host
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.BoundingBox
import unnamed.NativeToDartApi
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DetectionSaverTest {
    @Test
    fun writesTheJpegAndTheJsonAndSendsTheirPaths() {
        val host = Host.start()
        val detections = listOf(BoundingBox(1f, 2f, 3f, 4f, 0.9f, 0, "person"), BoundingBox(5f, 6f, 7f, 8f, 0.8f, 1, "car"))
        DetectionSaver().saveDetections(host.activity, DartApiBridge(NativeToDartApi(host)), Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), detections)
        // Waits up to about five seconds for sendFiles, the only message the save sends.
        host.idleUntil("sendFiles")

        val (id, imagePath, dataPath) = host.received.single().second as List<*>
        val directory = File(host.activity.filesDir, "vision/detections/$id")
        assertEquals(File(directory, "${id}_image.jpg").absolutePath, imagePath)
        assertEquals(File(directory, "${id}_data.json").absolutePath, dataPath)
        val image = File(imagePath as String).readBytes()
        // 0xFF 0xD8 is the JPEG start-of-image marker; the decoded size shows the frame is saved
        // unscaled.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), image.take(2))
        assertEquals(64 to 48, BitmapFactory.decodeByteArray(image, 0, image.size).let { it.width to it.height })

        val json = Json.parseToJsonElement(File(dataPath as String).readText()).jsonObject
        // The JSON holds file names relative to the detection's directory, while the message
        // carries absolute paths. The time varies, so it is removed, and comparing strings also
        // checks the key order.
        assertEquals(
            """{"id":"$id","bufferWidth":64,"bufferHeight":48,"imagePath":"${id}_image.jpg","dataPath":"${id}_data.json"}""",
            JsonObject(json - "unixMilliseconds" - "detections").toString()
        )
        // The second box shows each detection's key names and order, and that the list keeps the
        // input order.
        assertEquals(
            """{"x1":5.0,"x2":7.0,"y1":6.0,"y2":8.0,"label":"car","confidence":0.8,"labelIndex":1}""",
            json.getValue("detections").jsonArray[1].toString()
        )
    }
}
