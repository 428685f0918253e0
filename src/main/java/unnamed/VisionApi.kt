package unnamed

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec

/**
 * Sent to Dart as its index.
 */
enum class DartError {
    PERMISSIONS
}

/**
 * A failure that Dart reported, or a channel that nobody answered.
 */
class FlutterError(val code: String, override val message: String?, val details: Any?) : Throwable()

/**
 * Native to Dart: each call sends its arguments as one list on its own channel. A reply [value] is
 * a success, [code, message, details] a failure, and no reply a failure.
 */
class NativeToDartApi(private val binaryMessenger: BinaryMessenger) {
    fun sendFiles(filePrefixArg: String, imagePathArg: String, jsonPathArg: String, callback: (Result<Unit>) -> Unit) =
        send("sendFiles", listOf(filePrefixArg, imagePathArg, jsonPathArg)) { callback(it.map {}) }

    fun sendData(dataArg: List<Boolean?>, callback: (Result<Unit>) -> Unit) =
        send("sendData", listOf(dataArg)) { callback(it.map {}) }

    fun sendError(errorArg: DartError, messageArg: String?, callback: (Result<Unit>) -> Unit) =
        send("sendError", listOf(errorArg.ordinal, messageArg)) { callback(it.map {}) }

    fun sendBoolean(valueArg: Boolean, callback: (Result<Boolean>) -> Unit) =
        send("sendBoolean", listOf(valueArg)) { callback(it.mapCatching { value -> value as Boolean }) }

    fun setRunning(runningArg: Boolean, callback: (Result<Unit>) -> Unit) =
        send("setRunning", listOf(runningArg)) { callback(it.map {}) }

    private fun send(method: String, args: List<Any?>, callback: (Result<Any?>) -> Unit) {
        val channelName = "dev.flutter.pigeon.pyrls_vision.NativeToDartApi.$method"
        BasicMessageChannel(binaryMessenger, channelName, StandardMessageCodec.INSTANCE).send(args) {
            callback(
                when {
                    it !is List<*> -> Result.failure(FlutterError("channel-error", "Unable to establish connection on channel: '$channelName'.", ""))
                    it.size > 1 -> Result.failure(FlutterError(it[0] as String, it[1] as String?, it[2]))
                    else -> Result.success(it[0])
                }
            )
        }
    }
}

/**
 * Dart to native.
 */
interface DartToNativeApi {
    fun requestCopy()

    companion object {
        fun setUp(binaryMessenger: BinaryMessenger, api: DartToNativeApi?) {
            val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.pyrls_vision.DartToNativeApi.requestCopy", StandardMessageCodec.INSTANCE)
            channel.setMessageHandler(api?.let {
                BasicMessageChannel.MessageHandler { _, reply ->
                    it.requestCopy()
                    reply.reply(listOf(null))
                }
            })
        }
    }
}
