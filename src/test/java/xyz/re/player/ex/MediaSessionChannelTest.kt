/*
 * Tests MediaSessionChannel with shadows standing in for the system's media session service.
 * SessionService records the callback, metadata, playback state and active flag that the app sets
 * on a MediaSession, and SessionButtons routes a controller's media button straight to that
 * callback. The values live in a companion object, so every session shares them. The tests check
 * the service start and stop, the notification built from title, text, icon and actions, the
 * session values, and that a media button broadcast becomes a call to Dart.
 */
package xyz.re.player.ex

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.view.KeyEvent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.io.ByteArrayOutputStream

/**
 * Robolectric has no media session service; this stands in for it: it keeps what the app sets on its
 * session, and a controller's media buttons reach the session's callback, as the system hands them on.
 */
@Implements(MediaSession::class)
class SessionService : ShadowMediaSession() {
    /**
     * The real MediaSession that this shadow is attached to.
     */
    @RealObject
    private lateinit var session: MediaSession

    @ForType(MediaSession::class)
    interface Real {
        @Direct fun setCallback(callback: MediaSession.Callback?, handler: Handler?)
        @Direct fun setPlaybackState(state: PlaybackState?)
    }

    @Implementation
    protected fun setCallback(callback: MediaSession.Callback?, handler: Handler?) {
        reflector(Real::class.java, session).setCallback(callback, handler)
        // Kept in the companion so SessionButtons can reach the callback without the session.
        SessionService.callback = callback
    }

    @Implementation
    protected fun setPlaybackState(state: PlaybackState?) {
        reflector(Real::class.java, session).setPlaybackState(state)
        SessionService.state = state
    }

    /**
     * Unlike the callback and state, metadata and active are only recorded; the real methods are
     * not called.
     */
    @Implementation
    protected fun setMetadata(metadata: MediaMetadata?) { SessionService.metadata = metadata }

    @Implementation
    protected fun setActive(active: Boolean) { SessionService.active = active }

    companion object {
        var callback: MediaSession.Callback? = null
        var metadata: MediaMetadata? = null
        var state: PlaybackState? = null
        var active = false
    }
}

@Implements(MediaController::class)
class SessionButtons : ShadowMediaController() {
    /**
     * Needs a callback to have been set; with none, the !! throws.
     */
    @Implementation
    protected fun dispatchMediaButtonEvent(keyEvent: KeyEvent) =
        SessionService.callback!!.onMediaButtonEvent(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent))
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SessionService::class, SessionButtons::class])
class MediaSessionChannelTest {
    private val dart = Dart()
    private val application = RuntimeEnvironment.getApplication()
    private fun session(method: String, arguments: Any? = null) = dart.call("MediaSessionChannel", method, arguments)
    /**
     * Looks up the notification by the fixed id under which the app posts it.
     */
    private fun notification(): Notification = shadowOf(application.getSystemService(NotificationManager::class.java)).getNotification(741852963)
    /**
     * An encoded PNG of the given size, sent as bytes to setNotificationIcon.
     */
    private fun png(width: Int, height: Int) =
        ByteArrayOutputStream().also { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    /**
     * isPlaying is always true here, so the first action shown is pause.
     */
    private fun actions(previous: Boolean, next: Boolean) =
        session("setNotificationActions", mapOf("isPlaying" to true, "canSkipToPrevious" to previous, "canSkipToNext" to next))

    @Test
    fun playbackNotificationMediaSessionAndServiceFollowDart() {
        val received = dart.received("MediaSessionChannel")
        session("init")
        // Robolectric only records the service start, so the service is built by hand to read its
        // foreground notification.
        assertEquals(ReexPlaybackService::class.java.name, shadowOf(application).nextStartedService.component!!.className)
        val service = Robolectric.buildService(ReexPlaybackService::class.java).create().get()
        assertEquals(R.drawable.reex_icon, shadowOf(service).lastForegroundNotification.smallIcon.resId)

        session("setNotificationTitle", "Title")
        session("setNotificationText", "Text")
        session("setNotificationIcon", png(400, 200))
        actions(previous = false, next = true)
        session("updateNotification")
        val shown = notification()
        assertEquals("Title" to "Text", shown.extras.getString(Notification.EXTRA_TITLE) to shown.extras.getString(Notification.EXTRA_TEXT))
        // Scaled to 64dp keeping its aspect, then by the platform to its own 48dp.
        assertEquals(48 to 24, shown.getLargeIcon().bitmap.let { it.width to it.height })
        // Previous is off, so only the pause and next actions are added.
        assertEquals(listOf(R.drawable.pause_round, R.drawable.next_round), shown.actions.map { it.getIcon().resId })
        // The compact indexes 0 and 1 match the two actions added.
        assertArrayEquals(intArrayOf(0, 1), shown.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS))

        session("setMediaMetadata", mapOf("duration" to 1000, "title" to "t"))
        session("setPlaybackState", mapOf("isPlaying" to true, "canSkipToPrevious" to false, "canSkipToNext" to true, "position" to 5, "playbackSpeed" to 1.0))
        session("setActive", true)
        // The duration is sent as an Int and read back from the metadata as a Long.
        assertEquals("t" to 1000L, SessionService.metadata!!.let { it.getString(MediaMetadata.METADATA_KEY_TITLE) to it.getLong(MediaMetadata.METADATA_KEY_DURATION) })
        // isPlaying true maps to STATE_PLAYING, and position 5 is kept.
        assertEquals(PlaybackState.STATE_PLAYING to 5L, SessionService.state!!.let { it.state to it.position })
        assertEquals(true, SessionService.active)

        // A pause key sent as a media button broadcast reaches Dart as onPause.
        application.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)))
        dart.idle()
        assertEquals(listOf("onPause"), received.map { it.method })

        session("release")
        // release stops the service and unregisters the media button receiver.
        assertEquals(ReexPlaybackService::class.java.name, shadowOf(application).nextStoppedService.component!!.className)
        assertFalse(shadowOf(application).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_MEDIA_BUTTON) })
    }

    @Test
    fun theCompactViewIndexesOnlyTheAddedActionsAndTheIconIsScaledOnlyWhenLargeOrCleared() {
        session("init")
        actions(previous = true, next = true)
        session("setNotificationIcon", png(40, 20))
        session("updateNotification")
        // With both previous and next on, three actions are added and all three are indexed.
        assertArrayEquals(intArrayOf(0, 1, 2), notification().extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS))
        // A 40 by 20 icon keeps its size, so only larger icons are scaled.
        assertEquals(40 to 20, notification().getLargeIcon().bitmap.let { it.width to it.height })

        actions(previous = false, next = false)
        session("setNotificationIcon", null)
        session("updateNotification")
        // With neither previous nor next on, only the pause action remains, at index 0.
        assertArrayEquals(intArrayOf(0), notification().extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS))
        // Sending null clears the large icon.
        assertNull(notification().getLargeIcon())
    }
}
