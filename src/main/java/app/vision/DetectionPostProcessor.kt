/*
 * Turns the model's flat output array into labelled bounding boxes, then keeps only the best box
 * of each overlapping group. decodeDetections reads each anchor's column and keeps anchors whose
 * best class score beats 0.7. It converts the center and size into corners and then hands the
 * boxes to nonMaxSuppression. That step uses intersectionOverUnion with a 0.40 cutoff. The
 * constructor's numAnchors and numAttributes must match the output tensor's layout.
 */
package app.vision

import unnamed.BoundingBox
import kotlin.math.max
import kotlin.math.min

class DetectionPostProcessor(
    private val numAnchors: Int,
    private val numAttributes: Int,
    private val labels: List<String>
) {
    /**
     * Orders boxes by descending confidence, because it compares o2 to o1. For example, 0.9 sorts
     * before 0.8.
     */
    class ConfidenceComparator : Comparator<BoundingBox> {
        override fun compare(o1: BoundingBox, o2: BoundingBox): Int {
            return o2.cnf.compareTo(o1.cnf)
        }
    }

    /**
     * Greedy suppression: take the highest-confidence box left, then drop every remaining box
     * whose IoU with it is 0.40 or more, and repeat. The result keeps descending confidence order.
     * Identical boxes have an IoU of 1, so only the first of them survives.
     */
    fun nonMaxSuppression(boxes: List<BoundingBox>): List<BoundingBox> {
        val sortedBoxes = boxes.sortedWith(ConfidenceComparator()).toMutableList()
        val selectedBoxes = mutableListOf<BoundingBox>()

        while (sortedBoxes.isNotEmpty()) {
            val first = sortedBoxes.first()
            selectedBoxes.add(first)
            sortedBoxes.remove(first)

            val iterator = sortedBoxes.iterator()
            while (iterator.hasNext()) {
                val nextBox = iterator.next()
                val iou = intersectionOverUnion(first, nextBox)
                if (iou >= 0.40) {
                    iterator.remove()
                }
            }
        }

        return selectedBoxes
    }


    /**
     * The overlap rectangle is the larger of the two left/top edges and the smaller of the two
     * right/bottom edges, and a negative extent is clamped to 0. For example, (0,0,2,2) and
     * (1,1,3,3) overlap in an area of 1, with a union of 4+4-1=7, giving an IoU of about 0.143. If
     * both boxes have zero area, the result is NaN, which fails the >= 0.40 test, so both boxes
     * are kept.
     */
    fun intersectionOverUnion(box1: BoundingBox, box2: BoundingBox): Double {
        val x1 = max(box1.x1.toDouble(), box2.x1.toDouble())
        val y1 = max(box1.y1.toDouble(), box2.y1.toDouble())
        val x2 = min(box1.x2.toDouble(), box2.x2.toDouble())
        val y2 = min(box1.y2.toDouble(), box2.y2.toDouble())
        val intersectionArea = max(0.0, x2 - x1) * max(0.0, y2 - y1)
        val box1Area = box1.height() * box1.width()
        val box2Area = box2.height() * box2.width()
        return intersectionArea / (box1Area + box2Area - intersectionArea)
    }

    // The output holds one row per attribute (x, y, w, h, then class scores), each row numAnchors long.
    fun decodeDetections(outputContent: FloatArray): List<BoundingBox> {
        // A score must exceed 0.7 strictly. maxScore starts at the threshold, so labelIndex stays -1
        // only when no score beats it, and then labels is never indexed.
        val confidenceThreshold = 0.7f
        val boxes: MutableList<BoundingBox> = ArrayList<BoundingBox>()
        // Anchor c is a column, and its value for attribute a sits at index c + a*numAnchors.
        for (c in 0..<numAnchors) {
            // Class scores start at attribute row 4. With 8400 anchors, anchor 5's first score is
            // at 5+33600=33605, and each later class adds 8400.
            var scoreIndex = c + numAnchors * 4
            var maxScore: Float = confidenceThreshold
                var labelIndex = -1
                for (i in 4..<numAttributes) {
                    val score = outputContent[scoreIndex]
                    if (maxScore < score) {
                        maxScore = score
                        labelIndex = i - 4
                    }
                    scoreIndex += numAnchors
                }

                if (maxScore > confidenceThreshold) {
                    val label = labels[labelIndex]
                    // Rows 0 to 3 hold the center x, the center y, the width and the height.
                    val xc = outputContent[c]
                    val yc = outputContent[c + numAnchors]
                    val width = outputContent[c + numAnchors * 2]
                    val height = outputContent[c + numAnchors * 3]
                    // Converts center and size into corners. For example, a center of 100 with a
                    // width of 40 gives edges at 80 and 120.
                    val x1 = xc - width / 2.0f
                    val y1 = yc - height / 2.0f
                    val x2 = xc + width / 2.0f
                    val y2 = yc + height / 2.0f
                    val boundingBox = BoundingBox(
                        x1 = x1,
                        y1 = y1,
                        x2 = x2,
                        y2 = y2,
                        cnf = maxScore,
                        cls = labelIndex,
                        clsName = label
                    )
                    boxes.add(boundingBox)
                }
            }

            // NMS is skipped when no anchor passed the threshold.
            if (boxes.isEmpty()) return boxes
            return nonMaxSuppression(boxes)
        }

}
