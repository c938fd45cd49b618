// Stand-in for Flutter's Android embedding (no registry serves it): own code, only what this project uses.
package io.flutter.plugin.common

import java.nio.ByteBuffer

/** An error reply, as the caller of a method call sees it. */
class FlutterException(val code: String, message: String?, val details: Any?) : RuntimeException(message)

/**
 * Method calls as [method name, arguments]; replies as [0, result] on success and
 * [1, code, message, details] on error, all written by the message codec.
 */
class StandardMethodCodec(private val messageCodec: StandardMessageCodec) {
    /**
     * Flutter writes the name and arguments as two values in a row, not as one list, and starts
     * envelopes with a bare status byte.
     */
    fun encodeMethodCall(call: MethodCall): ByteBuffer = messageCodec.encodeMessage(listOf(call.method, call.arguments))

    fun decodeMethodCall(message: ByteBuffer): MethodCall {
        val (method, arguments) = messageCodec.decodeMessage(message) as List<*>
        return MethodCall(method as String, arguments)
    }

    fun encodeSuccessEnvelope(result: Any?): ByteBuffer = messageCodec.encodeMessage(listOf(0, result))

    fun encodeErrorEnvelope(errorCode: String, errorMessage: String?, errorDetails: Any?): ByteBuffer =
        messageCodec.encodeMessage(listOf(1, errorCode, errorMessage, errorDetails))

    /** Returns the result of a success envelope; throws [FlutterException] for an error envelope. */
    fun decodeEnvelope(envelope: ByteBuffer): Any? {
        val fields = messageCodec.decodeMessage(envelope) as List<*>
        if (fields[0] == 0) return fields[1]
        throw FlutterException(fields[1] as String, fields[2] as String?, fields[3])
    }

    companion object {
        @JvmField
        val INSTANCE = StandardMethodCodec(StandardMessageCodec())
    }
}
