/*
 * Drives AudioManagerChannel from the Dart end and checks its answers against Robolectric's shadow
 * AudioManager. Focus requests are granted, and the granted request's listener forwards focus
 * changes to Dart as focusChange calls. Volume calls read, set and step the music stream.
 */
package xyz.re.player.ex

import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioManagerChannelTest {
    /**
     * Read directly so the test can compare it with what the channel answers.
     */
    private val audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)

    @Test
    fun audioFocusIsRequestedAndAbandonedAndItsChangesReachDart() {
        val dart = Dart()
        val received = dart.received("AudioManagerChannel")
        val focus = mapOf("focusGain" to AudioManager.AUDIOFOCUS_GAIN, "streamType" to AudioManager.STREAM_MUSIC, "contentType" to 2)
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED, dart.call("AudioManagerChannel", "requestAudioFocus", focus).value)
        // The shadow keeps the last focus request; calling its listener stands in for the system
        // announcing a focus change.
        val request = shadowOf(audioManager).lastAudioFocusRequest
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals(listOf("focusChange" to AudioManager.AUDIOFOCUS_LOSS), received.map { it.method to it.arguments })
        dart.call("AudioManagerChannel", "abandonAudioFocus")
        // assertSame checks that abandoning hands back the very request object that was granted,
        // not merely an equal one.
        assertSame(request.audioFocusRequest, shadowOf(audioManager).lastAbandonedAudioFocusRequest)
    }

    @Test
    fun streamVolumesAreReadSetAndAdjusted() {
        val dart = Dart()
        val music = AudioManager.STREAM_MUSIC
        assertEquals(audioManager.getStreamMaxVolume(music), dart.call("AudioManagerChannel", "getStreamMaxVolume", music).value)
        assertEquals(audioManager.getStreamMinVolume(music), dart.call("AudioManagerChannel", "getStreamMinVolume", music).value)
        dart.call("AudioManagerChannel", "setStreamVolume", mapOf("streamType" to music, "index" to 7, "flags" to 0))
        // Reading 7 back through the channel shows that setStreamVolume applied the index to the
        // music stream.
        assertEquals(7, dart.call("AudioManagerChannel", "getStreamVolume", music).value)
        dart.call("AudioManagerChannel", "adjustStreamVolume", mapOf("streamType" to music, "direction" to AudioManager.ADJUST_LOWER, "flags" to 0))
        // ADJUST_LOWER moves the index down one step, so 7 becomes 6.
        assertEquals(6, audioManager.getStreamVolume(music))
    }
}
