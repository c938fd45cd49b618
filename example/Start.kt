// The start: launches MainActivity under Robolectric, as Android would, and stands in for the Dart UI
// with a few calls on its channels, printing each reply that the plugins computed.
package example

import android.media.AudioManager
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import xyz.re.player.ex.MainActivity

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // setup() takes the activity through create, start and resume, so the engine and its
        // plugins are attached before any call below.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.engine!!.dartEnd
        // The AndroidChannel and PermissionChannel calls take no arguments; the volume calls take
        // the bare stream type, not a map.
        for ((channel, method, arguments) in listOf(
            Triple("AndroidChannel", "androidVersion", null),
            Triple("AndroidChannel", "getRequestedOrientation", null),
            Triple("AudioManagerChannel", "getStreamMaxVolume", AudioManager.STREAM_MUSIC),
            Triple("AudioManagerChannel", "getStreamVolume", AudioManager.STREAM_MUSIC),
            Triple("PermissionChannel", "checkMediaPermission", null),
        )) {
            // Each reply is printed as it arrives, so the output order follows the replies, not
            // this list.
            MethodChannel(dart, "xyz.re.player.ex/$channel").invokeMethod(method, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) = println("$channel.$method -> $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("$channel.$method -> error $errorCode: $errorMessage")
                override fun notImplemented() = println("$channel.$method -> not implemented")
            })
        }
    }
}
