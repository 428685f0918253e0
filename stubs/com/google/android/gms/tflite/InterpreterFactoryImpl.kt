// Stand-in for Google Play services' TFLite runtime (a system service, not served), which
// InterpreterApi.create loads for TfLiteRuntime.FROM_SYSTEM_ONLY. It runs no network: its model
// file is plain text, line 1 the input shape, line 2 the output shape, then the output values
// that every run writes to the output buffer.
package com.google.android.gms.tflite

import org.tensorflow.lite.DataType
import org.tensorflow.lite.InterpreterApi
import org.tensorflow.lite.InterpreterFactoryApi
import org.tensorflow.lite.Tensor
import org.tensorflow.lite.nnapi.NnApiDelegate
import java.io.File
import java.nio.ByteBuffer

class InterpreterFactoryImpl : InterpreterFactoryApi {
    /**
     * Reads the model file as lines of space-separated numbers, unlike the real runtime, which
     * loads a TFLite model; any other text throws.
     */
    override fun create(modelFile: File, options: InterpreterApi.Options): InterpreterApi =
        StandInInterpreter(modelFile.readLines().map { line -> line.split(' ').filter { it.isNotEmpty() } })

    override fun create(byteBuffer: ByteBuffer, options: InterpreterApi.Options): InterpreterApi = unsupported()
    override fun runtimeVersion(): String = unsupported()
    override fun schemaVersion(): String = unsupported()
    override fun createNnApiDelegateImpl(options: NnApiDelegate.Options): NnApiDelegate.PrivateInterface = unsupported()
}

private fun unsupported(): Nothing = throw UnsupportedOperationException("Not in the stand-in TFLite runtime")

private class StandInInterpreter(lines: List<List<String>>) : InterpreterApi {
    private val input = StandInTensor(lines[0].map { it.toInt() }.toIntArray())
    private val output = StandInTensor(lines[1].map { it.toInt() }.toIntArray())
    private val outputValues = lines.drop(2).flatten().map { it.toFloat() }.toFloatArray()

    // Ignores the input and writes the same values on every call, unlike a real interpreter, which
    // computes the output from the input.
    override fun run(input: Any, output: Any) {
        (output as ByteBuffer).duplicate().order(output.order()).asFloatBuffer().put(outputValues)
    }

    override fun getInputTensor(inputIndex: Int): Tensor = input
    override fun getOutputTensor(outputIndex: Int): Tensor = output
    override fun close() {}

    override fun runForMultipleInputsOutputs(inputs: Array<Any>, outputs: Map<Int, Any>) = unsupported()
    override fun allocateTensors() = unsupported()
    override fun resizeInput(idx: Int, dims: IntArray) = unsupported()
    override fun resizeInput(idx: Int, dims: IntArray, strict: Boolean) = unsupported()
    override fun getInputTensorCount(): Int = unsupported()
    override fun getInputIndex(opName: String): Int = unsupported()
    override fun getOutputTensorCount(): Int = unsupported()
    override fun getOutputIndex(opName: String): Int = unsupported()
    override fun getLastNativeInferenceDurationNanoseconds(): Long = unsupported()
}

private class StandInTensor(private val shape: IntArray) : Tensor {
    override fun shape(): IntArray = shape

    override fun dataType(): DataType = unsupported()
    override fun numDimensions(): Int = unsupported()
    override fun numBytes(): Int = unsupported()
    override fun numElements(): Int = unsupported()
    override fun shapeSignature(): IntArray = unsupported()
    override fun index(): Int = unsupported()
    override fun name(): String = unsupported()
    override fun quantizationParams(): Tensor.QuantizationParams = unsupported()
    override fun asReadOnlyBuffer(): ByteBuffer = unsupported()
}
