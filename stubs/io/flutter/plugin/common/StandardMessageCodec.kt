// Stand-in for Flutter's Android embedding (no registry serves it): own code, only what this project uses.
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Writes null, booleans, ints, longs, doubles (and floats), strings, byte arrays, lists and maps as a
 * type byte followed by the value; tags from 128 up are left to subclasses.
 */
open class StandardMessageCodec {
    fun encodeMessage(message: Any?): ByteBuffer {
        val stream = ByteArrayOutputStream()
        writeValue(stream, message)
        return ByteBuffer.wrap(stream.toByteArray())
    }

    /**
     * Unlike Flutter, bytes left over after the value are not rejected.
     */
    fun decodeMessage(message: ByteBuffer?): Any? = message?.let { readValue(it) }

    protected open fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> stream.write(NULL)
            true -> stream.write(TRUE)
            false -> stream.write(FALSE)
            is Int, is Short, is Byte -> write(stream, INT, ByteBuffer.allocate(4).putInt((value as Number).toInt()))
            is Long -> write(stream, LONG, ByteBuffer.allocate(8).putLong(value))
            is Double, is Float -> write(stream, DOUBLE, ByteBuffer.allocate(8).putDouble((value as Number).toDouble()))
            is String -> writeBytes(stream, STRING, value.toByteArray(Charsets.UTF_8))
            is ByteArray -> writeBytes(stream, BYTE_ARRAY, value)
            is List<*> -> {
                write(stream, LIST, ByteBuffer.allocate(4).putInt(value.size))
                value.forEach { writeValue(stream, it) }
            }
            is Map<*, *> -> {
                write(stream, MAP, ByteBuffer.allocate(4).putInt(value.size))
                value.forEach { (k, v) -> writeValue(stream, k); writeValue(stream, v) }
            }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    fun readValue(buffer: ByteBuffer): Any? = readValueOfType(buffer.get(), buffer)

    /** Reads the value after its type byte; a subclass reads its own tags and hands the rest here. */
    protected open fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? = when (type.toInt()) {
        NULL -> null
        TRUE -> true
        FALSE -> false
        INT -> buffer.getInt()
        LONG -> buffer.getLong()
        DOUBLE -> buffer.getDouble()
        STRING -> String(readBytes(buffer), Charsets.UTF_8)
        BYTE_ARRAY -> readBytes(buffer)
        LIST -> List(buffer.getInt()) { readValue(buffer) }
        MAP -> (0 until buffer.getInt()).associate { readValue(buffer) to readValue(buffer) }
        else -> throw IllegalArgumentException("Message corrupted: type $type")
    }

    /**
     * Numbers and sizes go out as fixed big-endian bytes with no padding. Flutter uses native byte
     * order, aligns 8-byte values and writes short sizes in fewer bytes.
     */
    private fun write(stream: ByteArrayOutputStream, type: Int, value: ByteBuffer) {
        stream.write(type)
        stream.write(value.array())
    }

    private fun writeBytes(stream: ByteArrayOutputStream, type: Int, bytes: ByteArray) {
        write(stream, type, ByteBuffer.allocate(4).putInt(bytes.size))
        stream.write(bytes)
    }

    private fun readBytes(buffer: ByteBuffer) = ByteArray(buffer.getInt()).also { buffer.get(it) }

    private companion object {
        const val NULL = 0
        const val TRUE = 1
        const val FALSE = 2
        const val INT = 3
        const val LONG = 4
        const val DOUBLE = 6
        const val STRING = 7
        const val BYTE_ARRAY = 8
        const val LIST = 12
        const val MAP = 13
    }
}
