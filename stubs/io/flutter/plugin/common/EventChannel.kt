// Stand-in for Flutter's Android embedding (no registry serves it): own code, only what this project uses.
package io.flutter.plugin.common

/**
 * A stream from the platform to Dart: Dart's "listen" and "cancel" method calls start and stop it,
 * and each event goes to Dart as a success envelope on the same channel name.
 */
class EventChannel(
    private val messenger: BinaryMessenger,
    private val name: String,
    private val codec: StandardMethodCodec = StandardMethodCodec.INSTANCE,
) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        val sink = object : EventSink {
            // Unlike Flutter's sink, this one keeps sending after cancel, and it has no error or
            // endOfStream.
            override fun success(event: Any?) = messenger.send(name, codec.encodeSuccessEnvelope(event), null)
        }
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                val call = codec.decodeMethodCall(message!!)
                when (call.method) {
                    "listen" -> handler.onListen(call.arguments, sink)
                    "cancel" -> handler.onCancel(call.arguments)
                    else -> return@BinaryMessageHandler reply.reply(null)
                }
                reply.reply(codec.encodeSuccessEnvelope(null))
            }
        })
    }
}
