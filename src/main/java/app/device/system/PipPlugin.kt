package app.device.system

import a1.j_2
import a1.k_2
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.RequiresApi
import t0.c_2

/**
 * Bridges the "xyz.re.player.ex/SystemVideoPipMode" channel to a single PipActionReceiver created
 * by "init" and released by "dispose" or detach.
 */
class PipPlugin : s0.a_2, k_2.c_2, t0.a_2 {
    private lateinit var channel: k_2

    private lateinit var context: Context
    private lateinit var activity: Activity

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

    @RequiresApi(Build.VERSION_CODES.N)
    fun notifyPipModeChanged(newIconConfig: Boolean) {
        // Mode changes are only reported after "init", so nothing is sent before the receiver
        // exists.
        if (pipReceiver != null) {
            channel.c("onPictureInPictureModeChanged", newIconConfig)
        }
    }

    override fun d(binding: s0.a_2.b_2) {
        channel = k_2(binding.b(), "xyz.re.player.ex/SystemVideoPipMode")
        channel.e(this)
        // Activity is set later by g, so calls that build the receiver must come after the
        // activity binding.
        context = binding.a()
    }

    override fun e(call: j_2, result: k_2.d_2) {
        // Every method, including the capability queries, reports an error below Android O, since
        // RemoteAction and the params builder need it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            result.b("Unsupported this Android version.", null, null)
            return
        }

        when (call.a) {
            "init" -> {
                // Repeated "init" calls reuse the existing receiver so it is never registered
                // twice.
                if (pipReceiver == null) {
                    pipReceiver = PipActionReceiver(context, activity, channel)
                    pipReceiver!!.register()
                }
                result.a(null)
            }

            "setIsPlaying" -> {
                val isPlaying: Boolean = call.b()
                // Calling this before "init" or after "dispose" throws because the receiver is
                // null.
                pipReceiver!!.updateActions(isPlaying)
                result.a(null)
            }

            "enter" -> {
                val isPlaying = call.a("isPlaying") as Boolean
                // Arguments are read as Number so both integer and long encodings from the caller
                // convert to Int.
                val numerator = (call.a("numerator") as Number).toInt()
                val denominator = (call.a("denominator") as Number).toInt()
                val entered = pipReceiver!!.enterPipMode(isPlaying, numerator, denominator)
                result.a(entered)
            }

            "setAspectRatio" -> {
                val numerator = (call.a("numerator") as Number).toInt()
                val denominator = (call.a("denominator") as Number).toInt()
                pipReceiver!!.setAspectRatio(numerator, denominator)
                result.a(null)
            }

            "dispose" -> {
                pipReceiver?.let {
                    it.unregister()
                    pipReceiver = null
                }
                result.a(null)
            }

            "hasPipMode" -> result.a(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    hasPipFeature
                } else {
                    false
                },
            )

            "isInPipMode" -> result.a(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    isInPipMode
                } else {
                    false
                },
            )

            else -> result.c()
        }
    }

    override fun f(binding: c_2) = g(binding)

    override fun g(binding: c_2) {
        activity = binding.d()
    }

    override fun i() = Unit
    override fun n() = Unit

    override fun l(binding: s0.a_2.b_2) {
        // Unregisters on detach so the receiver does not outlive the engine binding.
        pipReceiver?.let {
            it.unregister()
            pipReceiver = null
        }
        channel.e(null)
    }
}
