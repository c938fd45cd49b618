// Stand-in for Flutter's Android embedding (no registry serves it): own code, only what this project uses.
package io.flutter.plugin.common

/** Method calls in both directions over one named channel of a messenger, encoded by [codec]. */
class MethodChannel @JvmOverloads constructor(
    private val messenger: BinaryMessenger,
    private val name: String,
    private val codec: StandardMethodCodec = StandardMethodCodec.INSTANCE,
    @Suppress("unused") private val taskQueue: BinaryMessenger.TaskQueue? = null,
) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun invokeMethod(method: String, arguments: Any?) = invokeMethod(method, arguments, null)

    fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
        messenger.send(name, codec.encodeMethodCall(MethodCall(method, arguments))) { reply ->
            if (callback == null) return@send
            if (reply == null) return@send callback.notImplemented()
            val value = try {
                codec.decodeEnvelope(reply)
            } catch (e: FlutterException) {
                return@send callback.error(e.code, e.message, e.details)
            }
            callback.success(value)
        }
    }

    /** An exception thrown by the handler goes back to the caller as an error reply. */
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        // The task queue is ignored here, while Flutter passes it to setMessageHandler so calls
        // run on that queue.
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                val result = object : Result {
                    override fun success(result: Any?) = reply.reply(codec.encodeSuccessEnvelope(result))
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        reply.reply(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails))
                    override fun notImplemented() = reply.reply(null)
                }
                try {
                    handler.onMethodCall(codec.decodeMethodCall(message!!), result)
                } catch (e: RuntimeException) {
                    result.error("error", e.toString(), e.stackTraceToString())
                }
            }
        })
    }
}
