/*
 * Routes Dart's floating-window calls to a FloatingVideoController and carries the controller's
 * events back to Dart over the same channel. Attaching to the engine opens the channel, registers
 * this handler, builds the controller with that channel and then starts the controller's
 * listeners. Each of the four handled methods unpacks its arguments, calls the controller and
 * replies success(null) once that call returns. Any other method gets notImplemented.
 */
package app.device.system

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Owns the floating video window: the "xyz.re.player.ex/FloatingVideoChannel" channel carries Dart's
 * calls to the FloatingVideoController, and the controller's events back to Dart.
 */
class DisplayPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    /**
     * Set only in onAttachedToEngine, after the handler is registered, so every call is handled
     * through this one controller.
     */
    private lateinit var floatingVideoController: FloatingVideoController

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "xyz.re.player.ex/FloatingVideoChannel")
        channel.setMethodCallHandler(this)
        // The controller is given the same channel, so Dart's calls and the controller's events
        // share one channel name.
        floatingVideoController = FloatingVideoController(binding.applicationContext, channel)
        floatingVideoController.attachListeners()
    }

    /**
     * A missing argument fails its !! and throws before any success is sent, so a call such as
     * showPopup needs all five keys.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Numbers are read as Number, since Dart may send an int, a long or a double.
        when (call.method) {
            "showPopup" -> floatingVideoController.showPopup(
                call.argument<Number>("aspectRatio")!!.toDouble(),
                call.argument<Number>("progress")!!.toInt(),
                call.argument<Number>("max")!!.toInt(),
                call.argument<Number>("primaryColor")!!.toInt(),
                call.argument<Number>("secondaryColor")!!.toInt(),
            )

            "setProgressAndMax" -> floatingVideoController.setProgressAndMax(
                call.argument<Number>("progress")!!.toInt(),
                call.argument<Number>("max")!!.toInt(),
            )

            "setAspectRatio" -> floatingVideoController.setAspectRatio(call.argument<Number>("aspectRatio")!!.toDouble())

            "dismiss" -> floatingVideoController.dismiss()

            else -> return result.notImplemented()
        }
        // Reached only by the four handled methods, because the else branch has already returned
        // with notImplemented.
        result.success(null)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the channel handler is cleared here; nothing is called on the controller.
        channel.setMethodCallHandler(null)
    }
}
