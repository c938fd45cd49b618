/*
 * Extends the standard Flutter message codec so the two media data classes can cross a channel:
 * each object becomes a one-byte type marker followed by its fields, each encoded recursively
 * through writeValue, and any other value gets the standard encoding.
 */
package app.device.system

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream

class MediaStoreCodec: StandardMessageCodec() {
    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            is MediaStoreFile -> {
                // Marker for MediaStoreFile; a decoder must read the seven fields back in exactly
                // this order.
                stream.write(128)
                writeValue(stream, value.contentUri)
                writeValue(stream, value.size)
                writeValue(stream, value.displayName)
                writeValue(stream, value.relativePath)
                writeValue(stream, value.volumeName)
                writeValue(stream, value.realPath)
                writeValue(stream, value.modifiedTime)
            }

            is MediaStoreAudio -> {
                // Distinct marker for MediaStoreAudio; the nullable tag fields are written as null
                // values.
                stream.write(129)
                writeValue(stream, value.contentUri)
                writeValue(stream, value.size)
                writeValue(stream, value.displayName)
                writeValue(stream, value.relativePath)
                writeValue(stream, value.volumeName)
                writeValue(stream, value.realPath)
                writeValue(stream, value.modifiedTime)
                writeValue(stream, value.duration)
                writeValue(stream, value.author)
                writeValue(stream, value.album)
                writeValue(stream, value.artist)
                writeValue(stream, value.albumArtist)
                writeValue(stream, value.title)
            }
            else -> {
                super.writeValue(stream, value);
            }
        }
    }
}
