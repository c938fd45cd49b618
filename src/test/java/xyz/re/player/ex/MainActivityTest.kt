/*
 * Checks MainActivity's lifecycle and intent handling. Setup builds one engine, which
 * provideFlutterEngine also returns, sets the volume stream and attaches the plugins. After
 * destroy the plugins keep answering for just under 300 ms of looper time. VIEW intents reach Dart
 * as playlist items only while NewPlaylistItemChannel is started.
 */
package xyz.re.player.ex

import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startBuildsOneEngineAttachesThePluginsAndDestroysTheEngineAfterTheActivity() {
        val dart = Dart()
        // assertSame requires the very same engine object, not a new one.
        assertSame(dart.engine, dart.activity.provideFlutterEngine(dart.activity))
        assertEquals(AudioManager.STREAM_MUSIC, dart.activity.volumeControlStream)
        // Needs the activity, so the plugins are attached to it too.
        assertEquals(-1, dart.call("AndroidChannel", "getRequestedOrientation").value)

        // Runs the full order of pause, stop and destroy.
        dart.controller.pause().stop().destroy()
        // At 299 ms after destroy the channel still answers; one more millisecond and
        // androidVersion has no handler.
        ShadowLooper.idleMainLooper(299, TimeUnit.MILLISECONDS)
        assertEquals(35, dart.call("AndroidChannel", "androidVersion").value)
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertTrue(dart.call("AndroidChannel", "androidVersion").notImplemented)
    }

    @Test
    fun viewIntentsReachDartAsPlaylistItemsOnlyBetweenStartAndStop() {
        val dart = Dart()
        val received = dart.received("NewPlaylistItemChannel")
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/a.mp4"), "video/mp4")
        // start and stop both answer, and only the intent sent between them is forwarded.
        assertTrue(dart.call("NewPlaylistItemChannel", "start").answered)
        dart.controller.newIntent(view)
        assertTrue(dart.call("NewPlaylistItemChannel", "stop").answered)
        dart.controller.newIntent(view)
        // Exactly one call, from the first intent; the intent after stop adds nothing.
        assertEquals(listOf("onNewPlaylistItem"), received.map { it.method })
        // The item is the intent's data string and its MIME type.
        assertEquals(mapOf("uri" to "file:///sdcard/a.mp4", "type" to "video/mp4"), received[0].arguments)
    }
}
