// Stand-in for the Flutter embedding's message channels (the Flutter host program is not served).
// The host implements BinaryMessenger; channels encode with their codec and hand bytes to it.
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

interface BinaryMessenger {
    fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?)

    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)

    fun interface BinaryReply {
        fun reply(reply: ByteBuffer?)
    }

    fun interface BinaryMessageHandler {
        fun onMessage(message: ByteBuffer?, reply: BinaryReply)
    }
}

interface PluginRegistry {
    interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
    }
}

interface MessageCodec<T> {
    fun encodeMessage(message: T?): ByteBuffer?

    fun decodeMessage(message: ByteBuffer?): T?
}

class BasicMessageChannel<T>(
    private val messenger: BinaryMessenger,
    private val name: String,
    private val codec: MessageCodec<T>
) {
    fun interface Reply<T> {
        fun reply(reply: T?)
    }

    fun interface MessageHandler<T> {
        fun onMessage(message: T?, reply: Reply<T>)
    }

    fun send(message: T?, callback: Reply<T>?) {
        messenger.send(name, codec.encodeMessage(message), callback?.let { c ->
            BinaryMessenger.BinaryReply { c.reply(codec.decodeMessage(it)) }
        })
    }

    fun setMessageHandler(handler: MessageHandler<T>?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                h.onMessage(codec.decodeMessage(message)) { reply.reply(codec.encodeMessage(it)) }
            }
        })
    }
}

/**
 * Encodes null, booleans, ints, strings and lists of them, a type byte before each value.
 */
class StandardMessageCodec : MessageCodec<Any?> {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) return null
        val bytes = ByteArrayOutputStream()
        write(DataOutputStream(bytes), message)
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    override fun decodeMessage(message: ByteBuffer?): Any? = message?.let { read(it.duplicate()) }

    private fun write(out: DataOutputStream, value: Any?) {
        // This stub handles only these types. Flutter's codec also encodes longs, doubles, maps
        // and typed arrays, all of which throw here.
        when (value) {
            null -> out.writeByte(NULL)
            true -> out.writeByte(TRUE)
            false -> out.writeByte(FALSE)
            is Int -> {
                out.writeByte(INT)
                out.writeInt(value)
            }
            is String -> {
                val bytes = value.toByteArray()
                out.writeByte(STRING)
                // Lengths are written as four-byte big-endian ints, and the int at 168 is
                // big-endian too. Flutter's StandardMessageCodec instead writes a size in one,
                // three or five bytes and numbers in little-endian order, so the real codec cannot
                // read these bytes.
                out.writeInt(bytes.size)
                out.write(bytes)
            }
            is List<*> -> {
                out.writeByte(LIST)
                out.writeInt(value.size)
                value.forEach { write(out, it) }
            }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    private fun read(buffer: ByteBuffer): Any? = when (buffer.get().toInt()) {
        NULL -> null
        TRUE -> true
        FALSE -> false
        INT -> buffer.int
        STRING -> String(ByteArray(buffer.int).also { buffer.get(it) })
        LIST -> List(buffer.int) { read(buffer) }
        else -> throw IllegalArgumentException("Message corrupted")
    }

    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
        private const val NULL = 0
        private const val TRUE = 1
        private const val FALSE = 2
        private const val INT = 3
        private const val STRING = 7
        private const val LIST = 12
    }
}
