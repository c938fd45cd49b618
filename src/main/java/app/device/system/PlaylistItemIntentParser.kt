package app.device.system

import android.content.Intent

object PlaylistItemIntentParser {
    /**
     * The new playlist item for Dart: the intent's data string as its uri, and its MIME type.
     */
    fun parse(intent: Intent): Map<String, String?> = mapOf(
        "uri" to intent.dataString,
        "type" to intent.type,
    )
}
