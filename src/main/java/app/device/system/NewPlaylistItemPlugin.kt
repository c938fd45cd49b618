/*
 * Relays view intents that reach the running activity to Dart as new playlist items. Attaching to
 * the engine creates the channel, and attaching to an activity stores the binding. Dart then calls
 * start to subscribe to new intents and stop to unsubscribe. Each ACTION_VIEW intent that carries
 * data is parsed by PlaylistItemIntentParser and sent back over the channel.
 */
package app.device.system

import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class NewPlaylistItemPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.NewIntentListener  {
    /*
     * Flutter
     */
    private lateinit var channel: MethodChannel
    /**
     * Set only by the activity attach callbacks; calling start or stop before that throws because
     * the lateinit property is still unset.
     */
    private lateinit var activityBinding: ActivityPluginBinding

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "xyz.re.player.ex/NewPlaylistItemChannel")
        channel.setMethodCallHandler(this)
    }

    /**
     * Start and stop answer null; other calls answer notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "start" -> {
                activityBinding.addOnNewIntentListener(this)
                result.success(null)
            }

            "stop" -> {
                activityBinding.removeOnNewIntentListener(this)
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
    }

    override fun onDetachedFromActivity() {}

    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    /*
     * Android
     */
    override fun onNewIntent(intent: Intent): Boolean {
        // Returning true tells the activity the intent was consumed, even when a VIEW intent has
        // no data and nothing is sent; other actions return false so other listeners can handle
        // them.
        if (intent.action == Intent.ACTION_VIEW) {
            if (intent.dataString != null) {
                channel.invokeMethod("onNewPlaylistItem", PlaylistItemIntentParser.parse(intent))
            }
            return true
        }
        return false
    }

}
