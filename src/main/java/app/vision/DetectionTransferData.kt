/*
 * Bundles one DetectionData with the paths of its image file and its data file.
 */
package app.vision

data class DetectionTransferData(
    val data: DetectionData,
    val imagePath: String,
    val dataPath: String
)
