// Stand-in for Flutter's Android embedding (no registry serves it): own code, only what this project uses.
package io.flutter.plugin.common

import java.nio.ByteBuffer

/** One end of the engine's message pipe; a message sent on one end reaches the handler set on the other. */
interface BinaryMessenger {
    interface TaskQueue

    fun interface BinaryReply {
        /** A null reply means no handler answered (not implemented). */
        fun reply(reply: ByteBuffer?)
    }

    fun interface BinaryMessageHandler {
        fun onMessage(message: ByteBuffer?, reply: BinaryReply)
    }

    fun makeBackgroundTaskQueue(): TaskQueue

    fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?)

    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)
}
