package app.vision

import unnamed.BoundingBox

/**
 * One saved detection: its id, its boxes, the frame's size, its file names and its time.
 */
data class DetectionData(
    val id: String,
    val detections: List<BoundingBox>,
    val imagePath: String,
    val bufferHeight: Int,
    val bufferWidth: Int,
    val dataPath: String,
    val unixMilliseconds: Long
)
