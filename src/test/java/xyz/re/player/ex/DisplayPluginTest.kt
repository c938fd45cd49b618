/*
 * Exercises the floating video window from Dart's side. Showing a popup adds a window holding the
 * popup surface to Robolectric's window manager. The first test then drives that window's surface
 * callbacks, touches, seek bar and buttons, and checks the ordered calls reaching Dart on
 * FloatingVideoChannel. The second holds back Dart's reply to surface destruction to see which
 * native handle is freed. The third sets a landscape screen and checks the popup size.
 */
package xyz.re.player.ex

import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWindowManagerImpl
import xyz.lhtls.mpv_client.MPVJniUtils
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DisplayPluginTest {
    private val dart = Dart()
    private val application = RuntimeEnvironment.getApplication()
    private val windowManager = application.getSystemService(WindowManager::class.java)
    private fun popup(method: String, arguments: Any? = null) = dart.call("FloatingVideoChannel", method, arguments)
    /**
     * 0xFFFF0000 does not fit in an Int, so it travels as a Long while secondaryColor is an Int;
     * the plugin reads both as Number and calls toInt.
     */
    private fun show() = popup("showPopup", mapOf("aspectRatio" to 2.0, "progress" to 5, "max" to 100, "primaryColor" to 0xFFFF0000, "secondaryColor" to -16711936))
    /**
     * Only windows that contain the popup surface view count, so other windows are ignored.
     */
    private fun windows() = Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.filter { it.findViewById<View>(R.id.video_popup_surface) != null }
    private fun window() = windows().single()
    private fun size(view: View) = view.layoutParams.let { it.width to it.height }

    private fun surfaceCallbacks(view: View) = shadowOf(view.findViewById<SurfaceView>(R.id.video_popup_surface)).fakeSurfaceHolder.callbacks
    /**
     * A SurfaceHolder proxy that answers only getSurface, with a real Surface; every other method
     * returns null.
     */
    private fun holder() = Surface(SurfaceTexture(1)).let { surface ->
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, method, _ ->
            if (method.name == "getSurface") surface else null
        } as SurfaceHolder
    }

    /**
     * Every touch lands on the same point, and the looper is idled afterwards so gesture handling
     * and any resulting channel call finish first.
     */
    private fun touch(view: View, action: Int, downTime: Long, eventTime: Long = downTime) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, action, 74f, 20f, 0))
        dart.idle()
    }

    @Test
    fun floatingWindowShowsAndSendsSurfaceGestureSeekAndButtonEventsToDart() {
        val received = dart.received("FloatingVideoChannel")
        show()
        val view = window()
        // Aspect ratio 2.0 makes the window twice as wide as it is high: 148 by 74.
        assertEquals(148 to 74, size(view))
        // Showing the popup also starts the home screen.
        assertTrue(shadowOf(application).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        val seekBar = view.findViewById<SeekBar>(R.id.video_popup_seek_bar)
        // A larger max than the one shown keeps the given progress.
        popup("setProgressAndMax", mapOf("progress" to 150, "max" to 240))
        assertEquals(150 to 240, seekBar.progress to seekBar.max)

        val holder = holder()
        val callbacks = surfaceCallbacks(view)
        // Each registered callback sees creation and then a size of 640 by 360, as the system
        // would report it.
        callbacks.forEach { it.surfaceCreated(holder); it.surfaceChanged(holder, 0, 640, 360) }
        // The first call to Dart is onSurfaceCreated, and it carries the native handle as a Long.
        val handle = received[0].arguments as Long
        // MPVJniUtils.handles holds the live handles: this one is live while the surface exists
        // and gone after its destruction.
        assertTrue(handle in MPVJniUtils.handles)
        callbacks.forEach { it.surfaceDestroyed(holder) }
        assertFalse(handle in MPVJniUtils.handles)

        val t = SystemClock.uptimeMillis()
        // Two quick taps 100 ms apart, then a press held for a second of looper time and released;
        // the expected list records these as onPlayPause, onUpPlaybackSpeed and
        // onResetPlaybackSpeed.
        touch(view, MotionEvent.ACTION_DOWN, t)
        touch(view, MotionEvent.ACTION_UP, t, t + 50)
        touch(view, MotionEvent.ACTION_DOWN, t + 100)
        touch(view, MotionEvent.ACTION_UP, t + 100, t + 150)
        // Advances the looper clock a second so delayed gesture work runs before the press begins.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val pressed = SystemClock.uptimeMillis()
        touch(view, MotionEvent.ACTION_DOWN, pressed)
        // Holding for a second of looper time makes this a long press before the release.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        touch(view, MotionEvent.ACTION_UP, pressed, SystemClock.uptimeMillis())

        // Only the change marked as coming from the user (true) reaches Dart, carrying 9; the
        // programmatic change to 8 adds no call.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 9, true)
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 8, false)
        view.findViewById<View>(R.id.back_button).performClick()
        // The back button brings MainActivity forward.
        assertEquals(MainActivity::class.java.name, shadowOf(application).nextStartedActivity.component!!.className)
        show()
        view.findViewById<View>(R.id.close_button).performClick()
        assertEquals(
            listOf("onSurfaceCreated", "onSurfaceChanged", "onSurfaceDestroyed", "onPlayPause", "onUpPlaybackSpeed",
                "onResetPlaybackSpeed", "onProgressChanged", "onViewBack", "onViewClose"),
            received.map { it.method },
        )
        // received[1] is onSurfaceChanged with the size, and received[6] is onProgressChanged with
        // the user's 9.
        assertEquals(mapOf("width" to 640, "height" to 360) to 9, received[1].arguments to received[6].arguments)

        show()
        // The system shows the window; Robolectric's window manager leaves that to the test.
        window().viewRootImpl.dispatchAppVisibility(true)
        // Lets work posted after the window became visible run before the aspect ratio changes.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        popup("setAspectRatio", mapOf("aspectRatio" to 1.0))
        // Ratio 1.0 keeps the height of 74 and sets the width to match it.
        assertEquals(74 to 74, size(window()))
        popup("dismiss")
        // dismiss removes the popup window from the window manager.
        assertEquals(listOf<View>(), windows())
    }

    @Test
    fun aLateReplyToSurfaceDestructionFreesTheDestroyedSurfaceAndKeepsTheNewOne() {
        val created = mutableListOf<Long>()
        var destroyed: MethodChannel.Result? = null
        // Replaces a collector: records each created handle and holds back the reply to
        // onSurfaceDestroyed, answering the other calls at once.
        MethodChannel(dart.engine.dartEnd, "xyz.re.player.ex/FloatingVideoChannel").setMethodCallHandler { call, result ->
            if (call.method == "onSurfaceCreated") created.add(call.arguments as Long)
            if (call.method == "onSurfaceDestroyed") destroyed = result else result.success(null)
        }
        show()
        val holder = holder()
        val callbacks = surfaceCallbacks(window())
        // The surface is created, destroyed and created again, all before Dart answers the
        // destruction.
        callbacks.forEach { it.surfaceCreated(holder); it.surfaceDestroyed(holder); it.surfaceCreated(holder) }
        destroyed!!.success(null)
        // The late reply frees only the first handle; the handle created afterwards stays live.
        assertEquals(listOf(false, true), created.map { it in MPVJniUtils.handles })
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp")
    fun onALandscapeScreenThePopupHeightComesFromTheShorterSide() {
        // The 470 by 320 dp screen is landscape, so the shorter side sets the height.
        show()
        // The height doubles to 148, and ratio 2.0 makes the width 296.
        assertEquals(296 to 148, size(window()))
    }
}
