/*
 * Flutter plugin that exposes picture-in-picture control on the
 * "xyz.re.player.ex/SystemVideoPipMode" channel. Attaching to the engine sets the channel and the
 * application context, and attaching to the activity supplies the activity. "init" then creates
 * and registers one PipActionReceiver. "setIsPlaying", "enter" and "setAspectRatio" use that
 * receiver, and "dispose" or engine detach unregisters it. Every call below API 26 gets an error
 * reply.
 */
package app.device.system

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.RequiresApi
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class PipPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel

    private lateinit var context: Context
    private lateinit var activity: Activity

    /**
     * Null until "init" and again after "dispose" or engine detach; while it is non-null, the
     * receiver is registered.
     */
    private var pipReceiver: PipActionReceiver? = null

    private val hasPipFeature: Boolean
        @RequiresApi(Build.VERSION_CODES.N)
        get() {
            return context.packageManager
                .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        }

    private val isInPipMode: Boolean
        @RequiresApi(Build.VERSION_CODES.N)
        get() = activity.isInPictureInPictureMode

    /**
     * The mode change is forwarded only while a receiver exists, that is, between "init" and
     * "dispose".
     */
    @RequiresApi(Build.VERSION_CODES.N)
    fun notifyPipModeChanged(isInPictureInPictureMode: Boolean) {
        if (pipReceiver != null) {
            channel.invokeMethod("onPictureInPictureModeChanged", isInPictureInPictureMode)
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "xyz.re.player.ex/SystemVideoPipMode")
        channel.setMethodCallHandler(this)
        // Activity is set later by onAttachedToActivity, so calls that build the receiver must come after the
        // activity binding.
        context = binding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // RemoteAction and PictureInPictureParams need API 26, so this check comes before any
        // method is dispatched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            result.error("Unsupported this Android version.", null, null)
            return
        }

        when (call.method) {
            "init" -> {
                // Repeated "init" calls reuse the existing receiver, so it is never registered
                // twice.
                if (pipReceiver == null) {
                    pipReceiver = PipActionReceiver(context, activity, channel)
                    pipReceiver!!.register()
                }
                result.success(null)
            }

            "setIsPlaying" -> {
                // "setIsPlaying", "enter" and "setAspectRatio" require a prior "init"; without it
                // the !! throws NullPointerException. This call takes a bare boolean argument.
                val isPlaying: Boolean = call.arguments()
                pipReceiver!!.updateActions(isPlaying)
                result.success(null)
            }

            "enter" -> {
                // "enter" takes a map. The numbers are read through Number, so either Int or Long
                // from the codec converts to Int.
                val isPlaying = call.argument("isPlaying") as Boolean
                val numerator = (call.argument("numerator") as Number).toInt()
                val denominator = (call.argument("denominator") as Number).toInt()
                // True if the activity entered picture-in-picture or was already in it.
                val entered = pipReceiver!!.enterPipMode(isPlaying, numerator, denominator)
                result.success(entered)
            }

            "setAspectRatio" -> {
                val numerator = (call.argument("numerator") as Number).toInt()
                val denominator = (call.argument("denominator") as Number).toInt()
                pipReceiver!!.setAspectRatio(numerator, denominator)
                result.success(null)
            }

            "dispose" -> {
                // With no receiver, "dispose" just replies success.
                pipReceiver?.let {
                    it.unregister()
                    pipReceiver = null
                }
                result.success(null)
            }

            "hasPipMode" -> result.success(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    hasPipFeature
                } else {
                    false
                },
            )

            "isInPipMode" -> result.success(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    isInPipMode
                } else {
                    false
                },
            )

            else -> result.notImplemented()
        }
    }

    /**
     * After a configuration change, the new activity instance is stored.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Detaching from the activity keeps the last activity reference.
     */
    override fun onDetachedFromActivity() = Unit
    override fun onDetachedFromActivityForConfigChanges() = Unit

    /**
     * Unregisters any receiver and clears the handler, so no further calls reach this instance.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        pipReceiver?.let {
            it.unregister()
            pipReceiver = null
        }
        channel.setMethodCallHandler(null)
    }
}
