package startup

import android.app.Activity
import android.media.AudioManager

object ActivityInitializer {
    /**
     * The activity's own set-up before the plugins attach: the hardware volume keys move the music
     * stream, the one that AudioManagerChannel's volume calls work on.
     */
    fun init(activity: Activity) {
        // Left unset, the system picks which stream the volume keys move.
        activity.volumeControlStream = AudioManager.STREAM_MUSIC
    }
}
