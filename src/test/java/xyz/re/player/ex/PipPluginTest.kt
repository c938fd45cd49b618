/*
 * Walks the picture-in-picture channel through init, enter, live updates and dispose, and collects
 * what the plugin sends back to Dart on the same channel. Button presses are simulated by
 * broadcasting an action number. Mode changes are simulated by calling the activity directly.
 */
package xyz.re.player.ex

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PipPluginTest {
    @Test
    fun pictureInPictureIsEnteredAndUpdatedAndItsButtonsAndModeReachDart() {
        val dart = Dart()
        val received = dart.received("SystemVideoPipMode")
        fun pip(method: String, arguments: Any? = null) = dart.call("SystemVideoPipMode", method, arguments).value
        // Each press broadcasts an action int and then calls dart.idle() so that the broadcast is
        // handled before the next step.
        fun press(action: Int) {
            dart.activity.sendBroadcast(Intent("xyz.re.player.ex/SystemVideoPipMode/action").putExtra("action", action))
            dart.idle()
        }
        shadowOf(dart.activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        assertEquals(true, pip("hasPipMode"))
        pip("init")
        assertEquals(true, pip("enter", mapOf("isPlaying" to true, "numerator" to 16, "denominator" to 9)))
        assertEquals(true, pip("isInPipMode"))
        // Live updates while in picture-in-picture must answer without an error.
        for (reply in listOf(dart.call("SystemVideoPipMode", "setIsPlaying", false), dart.call("SystemVideoPipMode", "setAspectRatio", mapOf("numerator" to 4, "denominator" to 3)))) {
            assertEquals(true to null, reply.answered to reply.error)
        }

        (1..5).forEach { press(it) }
        dart.activity.onPictureInPictureModeChanged(false, Configuration())
        // After dispose, neither the press nor the mode change below reaches Dart, so the list
        // ends with the false change.
        pip("dispose")
        press(1)
        dart.activity.onPictureInPictureModeChanged(true, Configuration())
        // Five presses yield only four button events, so one of the actions maps to no event.
        assertEquals(
            listOf("onPlay", "onPause", "onForward", "onRewind", "onPictureInPictureModeChanged"),
            received.map { it.method },
        )
        assertEquals(false, received.last().arguments)
    }
}
