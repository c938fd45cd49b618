/*
 * Builds picture-in-picture params with rewind, play-or-pause and forward buttons for an activity,
 * and turns presses on those buttons back into channel calls. Each button's PendingIntent
 * broadcasts ACTION with an "action" int extra. After register, onReceive maps that int to a
 * method name and invokes it with no arguments. One builder is reused, so the actions and aspect
 * ratio set by one call carry over into the next build.
 */
package app.device.system

import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.util.Rational
import io.flutter.plugin.common.MethodChannel
import xyz.re.player.ex.R

internal class PipActionReceiver(
    private val context: Context,
    private val activity: Activity,
    private val channel: MethodChannel
) : BroadcastReceiver() {
    /**
     * Shared by enterPipMode, updateActions and setAspectRatio; each build reflects everything set
     * so far.
     */
    private val pipBuilder = PictureInPictureParams.Builder()

    override fun onReceive(originContext: Context, intent: Intent) {
        // A missing or unknown extra, which reads as -1, returns without calling the channel.
        val methodName = when (intent.getIntExtra("action", -1)) {
            PLAY -> "onPlay"
            PAUSE -> "onPause"
            FORWARD -> "onForward"
            REWIND -> "onRewind"
            else -> return
        }

        channel.invokeMethod(methodName, null)
    }

    /**
     * The request code equals the action int. PendingIntent matching ignores extras, so distinct
     * codes keep the four intents from resolving to one with the same extra.
     */
    private fun playAction() = RemoteAction(
        Icon.createWithResource(context, R.drawable.play_round),
        "Play",
        "Play",
        PendingIntent.getBroadcast(
            context,
            PLAY,
            Intent(ACTION).putExtra("action", PLAY),
            PendingIntent.FLAG_IMMUTABLE
        )
    )

    private fun pauseAction() = RemoteAction(
        Icon.createWithResource(context, R.drawable.pause_round),
        "Pause",
        "Pause",
        PendingIntent.getBroadcast(
            context,
            PAUSE,
            Intent(ACTION).putExtra("action", PAUSE),
            PendingIntent.FLAG_IMMUTABLE
        )
    )

    private fun forwardAction() = RemoteAction(
        Icon.createWithResource(context, R.drawable.forward_round),
        "Forward",
        "Forward",
        PendingIntent.getBroadcast(
            context,
            FORWARD,
            Intent(ACTION).putExtra("action", FORWARD),
            PendingIntent.FLAG_IMMUTABLE
        )
    )

    private fun rewindAction() = RemoteAction(
        Icon.createWithResource(context, R.drawable.rewind_round),
        "Rewind",
        "Rewind",
        PendingIntent.getBroadcast(
            context,
            REWIND,
            Intent(ACTION).putExtra("action", REWIND),
            PendingIntent.FLAG_IMMUTABLE
        )
    )

    /**
     * If the activity is already in picture-in-picture, this returns true without touching the
     * params. Otherwise the middle button is pause while playing and play while paused, and the
     * system's result is returned.
     */
    fun enterPipMode(isPlaying: Boolean, numerator: Int, denominator: Int): Boolean {
        if (activity.isInPictureInPictureMode) return true

        pipBuilder.setActions(
            if (isPlaying) {
                listOf(rewindAction(), pauseAction(), forwardAction())
            } else {
                listOf(rewindAction(), playAction(), forwardAction())
            }
        )
        pipBuilder.setAspectRatio(Rational(numerator, denominator))

        return activity.enterPictureInPictureMode(pipBuilder.build())
    }

    /**
     * Applies the same button rule to the current picture-in-picture window.
     */
    fun updateActions(isPlaying: Boolean) {
        pipBuilder.setActions(
            if (isPlaying) {
                listOf(rewindAction(), pauseAction(), forwardAction())
            } else {
                listOf(rewindAction(), playAction(), forwardAction())
            }
        )
        activity.setPictureInPictureParams(pipBuilder.build())
    }

    /**
     * Example: numerator 16 and denominator 9 give a 16:9 window.
     */
    fun setAspectRatio(numerator: Int, denominator: Int) {
        pipBuilder.setAspectRatio(Rational(numerator, denominator))
        activity.setPictureInPictureParams(pipBuilder.build())
    }

    fun register() {
        // Broadcasts reach onReceive only after this; unregisterReceiver throws
        // IllegalArgumentException for a receiver that isn't registered, so calls must pair.
        context.registerReceiver(this, IntentFilter(ACTION))
    }

    fun unregister() {
        context.unregisterReceiver(this)
    }

    companion object {
        /**
         * Shared by the receiver's filter and every button intent, so only these broadcasts match.
         */
        private const val ACTION = "xyz.re.player.ex/SystemVideoPipMode/action"

        private const val PLAY = 1
        private const val PAUSE = 2
        private const val FORWARD = 3
        private const val REWIND = 4
    }
}
