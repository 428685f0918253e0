/*
 * Computes a bounding box's two side lengths as Doubles from its corner coordinates.
 */
package app.vision

import unnamed.BoundingBox

fun BoundingBox.width(): Double = (y2 - y1).toDouble()
fun BoundingBox.height(): Double = (x2 - x1).toDouble()
