package xyz.re.player.ex

import android.content.Context

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

/**
 * Bridges the Flutter "xyz.re.player.ex/MediaSessionChannel" method channel to one
 * MediaNotificationHandler created by "init", and sends its media session events back to Dart.
 */
class MediaSessionChannel : FlutterPlugin, MethodCallHandler {
  private lateinit var channel: MethodChannel
  private lateinit var applicationContext: Context
  /**
   * Null before "init", and again after "release" or detach.
   */
  private var mediaNotificationHandler: MediaNotificationHandler? = null

  /**
   * Only the channel is set up here; no handler exists until Dart sends "init".
   */
  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    applicationContext = binding.applicationContext
    channel = MethodChannel(binding.binaryMessenger, "xyz.re.player.ex/MediaSessionChannel")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "init" -> {
        // Repeated "init" calls keep the live handler, so its receiver and service start once.
        if (mediaNotificationHandler == null) {
          // Each handler event goes to Dart as a method call whose reply is not read.
          mediaNotificationHandler = MediaNotificationHandler(applicationContext) { method, argument ->
            channel.invokeMethod(method, argument)
          }
        }
        result.success(null)
      }
      "release" -> {
        // Safe to repeat, and safe before "init": a null handler is skipped and success is still
        // sent.
        mediaNotificationHandler?.release()
        mediaNotificationHandler = null
        result.success(null)
      }
      // Calling these before "init" or after "release" throws because the handler is null.
      else -> mediaNotificationHandler!!.onMethodCall(call, result)
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // The method handler is cleared first, so no call from Dart can reach a handler while it is
    // being released.
    channel.setMethodCallHandler(null)
    // A live handler still holds the receiver and the service, which must not outlive the engine.
    mediaNotificationHandler?.release()
    mediaNotificationHandler = null
  }
}
