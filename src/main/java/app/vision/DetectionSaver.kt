/*
 * Saves one detection result to app storage. saveDetections builds a DetectionData with a random
 * UUID, the bitmap size and the current time. It then calls writeDetection on a background
 * coroutine and passes the returned absolute paths to Dart through sendFiles. writeDetection makes
 * a folder for each id, writes the metadata as JSON and the bitmap as JPEG, and returns the record
 * with absolute paths. If the write throws, the exception is logged and sendFiles is not called.
 */
package app.vision

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Paths
import java.util.UUID
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToStream
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import io.flutter.util.PathUtils
import kotlinx.coroutines.Dispatchers
import app.vision.VisionLog.logError
import unnamed.BoundingBox

open class DetectionSaver {
    /**
     * Returns at once while the bitmap is read later on an IO thread, so the bitmap must not be
     * recycled until the compression has run.
     */
    fun saveDetections(context: Context, api:DartApiBridge, bitmap: Bitmap, detections: List<BoundingBox>) {
        val id = UUID.randomUUID().toString()
        val height = bitmap.height
        val width = bitmap.width
        // These names are relative to the id's folder, for example "abc_image.jpg" for id "abc";
        // writeDetection makes them absolute.
        val imagePath = "${id}_image.jpg"
        val dataPath = "${id}_data.json"
        val unixMilliseconds = System.currentTimeMillis()

        val data = DetectionData(
            id = id,
            detections = detections,
            imagePath = imagePath,
            bufferHeight = height,
            bufferWidth = width,
            dataPath = dataPath,
            unixMilliseconds = unixMilliseconds
        )

        // GlobalScope ties the save to no lifecycle, so it runs on after the caller is gone; the
        // handler logs any exception from the write or from sendFiles.
        GlobalScope.launch(CoroutineExceptionHandler { _, e -> logError("Cannot save detection", e) }) {
            val result = withContext(Dispatchers.IO) {
                writeDetection(data, PathUtils.getFilesDir(context), bitmap)
            }
            api.sendFiles(data.id, result.imagePath, result.dataPath)
        }
    }

    fun writeDetection(data: DetectionData, filesDir: String, image: Bitmap): DetectionTransferData {
        // Gives each detection its own folder, <filesDir>/vision/detections/<id>.
        val path = Paths.get(filesDir, "vision", "detections", "${data.id}/")
        val directory = File(path.toString())
        if (!directory.exists()) {
            directory.mkdirs()
        }

        val imagePath = File(directory, data.imagePath).absolutePath
        val detectionPath = File(directory, data.dataPath).absolutePath
        val transferData = DetectionTransferData(
            data = data,
            imagePath = imagePath,
            dataPath = detectionPath
        )
        val detectionFile = File(transferData.dataPath)
        // If the file already exists, createNewFile returns false and FileOutputStream truncates
        // it, so a rewrite overwrites it.
        detectionFile.createNewFile()
        val dataStream = FileOutputStream(detectionFile)
        val imageFile = File(transferData.imagePath)
        imageFile.createNewFile()
        val imageStream = FileOutputStream(imageFile)
        // The JSON keeps the relative file names, while the returned record holds absolute paths.
        // The box fields are renamed: clsName becomes label, cnf becomes confidence and cls
        // becomes labelIndex.
        val jsonData: JsonObject = buildJsonObject {
            put("id", data.id)
            put("bufferWidth", data.bufferWidth)
            put("bufferHeight", data.bufferHeight)
            put("imagePath", data.imagePath)
            put("dataPath", data.dataPath)
            put("unixMilliseconds", data.unixMilliseconds)
            putJsonArray("detections") {
                data.detections.forEach { item: BoundingBox ->
                    this.add(buildJsonObject {
                        put("x1", item.x1)
                        put("x2", item.x2)
                        put("y1", item.y1)
                        put("y2", item.y2)
                        put("label", item.clsName)
                        put("confidence", item.cnf)
                        put("labelIndex", item.cls)
                    })
                }
            }
        }
        // finally closes both streams even when encoding or compression throws, and the exception
        // still reaches the handler in saveDetections.
        try {
            Json.encodeToStream(JsonObject.serializer(), jsonData, dataStream)
            // JPEG at quality 90 on a 0–100 scale.
            image.compress(Bitmap.CompressFormat.JPEG, 90, imageStream)

            dataStream.flush()
            imageStream.flush()
        } finally {
            dataStream.close()
            imageStream.close()
        }

        return transferData
    }
}
