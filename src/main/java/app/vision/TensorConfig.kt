package app.vision

import org.tensorflow.lite.DataType

object TensorConfig {
    /**
     * decodeDetections reads the output as floats.
     */
    fun outputDataType(): DataType = DataType.FLOAT32
}
