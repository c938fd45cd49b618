// Stand-in for Flutter's Android embedding (no registry serves it): own code, only what this project uses.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteBuffer

class FlutterShellArgs(private val args: Array<String>) {
    fun toArray(): Array<String> = args
}

/**
 * Holds the plugins and a messenger with two ends: the platform end that plugins get from their
 * binding, and [dartEnd], where the Dart UI (here the example and the tests) sends and listens.
 * Messages are handled at once on the sending thread.
 */
class FlutterEngine(
    context: Context,
    @Suppress("UNUSED_PARAMETER") dartVmArgs: Array<String>?,
    @Suppress("UNUSED_PARAMETER") automaticallyRegisterPlugins: Boolean,
    @Suppress("UNUSED_PARAMETER") waitForRestorationData: Boolean,
) {
    private val platformEnd = MessengerEnd()
    val dartEnd: BinaryMessenger = MessengerEnd().also { it.other = platformEnd; platformEnd.other = it }
    private val pluginBinding = FlutterPlugin.FlutterPluginBinding(context.applicationContext, platformEnd)
    /**
     * automaticallyRegisterPlugins is ignored, so only plugins passed to plugins.add are attached.
     * Flutter's engine registers the generated plugins when it is true.
     */
    val plugins = Plugins()

    inner class Plugins {
        internal val added = mutableListOf<FlutterPlugin>()

        fun add(plugin: FlutterPlugin) {
            added.add(plugin)
            plugin.onAttachedToEngine(pluginBinding)
        }
    }

    internal fun attachToActivity(binding: ActivityPluginBinding) =
        plugins.added.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }

    internal fun detachFromActivity() = plugins.added.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }

    fun destroy() {
        plugins.added.forEach { it.onDetachedFromEngine(pluginBinding) }
        plugins.added.clear()
    }

    private class MessengerEnd : BinaryMessenger {
        lateinit var other: MessengerEnd
        private val handlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()

        override fun makeBackgroundTaskQueue() = object : BinaryMessenger.TaskQueue {}

        override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
            val handler = other.handlers[channel] ?: return callback?.reply(null) ?: Unit
            handler.onMessage(message) { reply -> callback?.reply(reply) }
        }

        override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }
    }
}
