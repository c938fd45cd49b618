/*
 * Drives the plugin's MediaStoreChannel from the Dart end of the messenger and checks both what it
 * answers and what it asks of a test provider registered under "media". Queries read rows that the
 * tests put into that provider. Replies are decoded by DartMediaStoreCodec, so each tagged record
 * comes back as a list that starts with "file" or "audio". Other tests read back the selection,
 * query arguments, inserted values, written bytes and canned call() bundles from the same
 * provider, and settle pending system requests by feeding activity results. Scanning runs under
 * ScanningShadow so that each scanned path gets its callback.
 */
package xyz.re.player.ex

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.UserHandle
import android.os.storage.StorageManager
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.common.StandardMethodCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.nio.ByteBuffer

/** Dart's reader for MediaStoreCodec: tag 128 is a file's seven fields, tag 129 an audio's thirteen. */
class DartMediaStoreCodec : StandardMessageCodec() {
    /**
     * Masks the tag to 0..255 first, since Byte is signed and 128 arrives as -128. Each custom
     * value is read as its fields in order and prefixed with a label. A file becomes ["file", uri,
     * size, name, relative path, volume, data path, date modified], which is one URI plus six
     * shared fields. An audio adds duration, author, album, artist, album artist and title, for
     * thirteen fields.
     */
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? = when (type.toInt() and 0xff) {
        128 -> listOf("file") + List(7) { readValue(buffer) }
        129 -> listOf("audio") + List(13) { readValue(buffer) }
        else -> super.readValueOfType(type, buffer)
    }
}

/** Robolectric's scanner records paths but never calls back; this one reports each path as scanned. */
@Implements(MediaScannerConnection::class)
class ScanningShadow {
    /**
     * Derives each URI from the path's length so the test can predict it: "/a" gives .../file/2
     * and "/bb" gives .../file/3. The callback runs synchronously inside scanFile, once per path
     * and in order, and a null callback means nothing is reported.
     */
    companion object {
        @JvmStatic
        @Implementation
        fun scanFile(context: Context, paths: Array<String>, mimeTypes: Array<String>?, callback: MediaScannerConnection.OnScanCompletedListener?) =
            paths.forEach { callback?.onScanCompleted(it, Uri.parse("content://media/external/file/${it.length}")) }
    }
}

@RunWith(RobolectricTestRunner::class)
class MediaStorePluginTest {
    private val dart = Dart()
    /**
     * Provider whose rows, recorded query arguments, inserts, written files and call() answers the
     * tests set and read back. JUnit makes a new test instance for each test, so each test
     * registers its own.
     */
    private val media = RowsProvider.register("media")
    private val codec = StandardMethodCodec(DartMediaStoreCodec())
    /**
     * Every media call goes through a method codec built on DartMediaStoreCodec, so tagged records
     * arrive as plain lists.
     */
    private fun mediaStore(method: String, arguments: Any? = null) = dart.call("MediaStoreChannel", method, arguments, codec)
    /**
     * One full row. Its _ID 5 becomes the last path segment of every returned URI, and its column
     * values reappear in fields and in the audio extras.
     */
    private val row = mapOf(
        MediaColumns._ID to 5L, MediaColumns.DISPLAY_NAME to "a.mp3", MediaColumns.RELATIVE_PATH to "Music/", MediaColumns.SIZE to 10L,
        MediaColumns.VOLUME_NAME to "external", MediaColumns.DATA to "/sdcard/Music/a.mp3", MediaColumns.DATE_MODIFIED to 99L,
        MediaColumns.DURATION to 1000L, MediaColumns.AUTHOR to "au", MediaColumns.ALBUM to "al", MediaColumns.ARTIST to "ar",
        MediaColumns.ALBUM_ARTIST to "aa", MediaColumns.TITLE to "t",
    )
    /**
     * The six values every record carries after its URI, in reply order: size, display name,
     * relative path, volume name, data path and date modified.
     */
    private val fields = listOf(10L, "a.mp3", "Music/", "external", "/sdcard/Music/a.mp3", 99L)

    @Test
    fun libraryQueriesAnswerFilesAudiosAndVideosUnderTheirTags() {
        media.rows += row
        // queryFiles takes a map with volumeName, while queryAudios takes the volume name as a
        // bare string. Each returns one record for the single row, with a URI built from the
        // collection and the _ID.
        assertEquals(listOf(listOf("file", "content://media/external/file/5") + fields), mediaStore("queryFiles", mapOf("volumeName" to "external")).value)
        assertEquals(
            listOf(listOf("audio", "content://media/external/audio/media/5") + fields + listOf(1000L, "au", "al", "ar", "aa", "t")),
            mediaStore("queryAudios", "external").value,
        )
        // Videos come back under the file tag, so they carry no duration or tag fields.
        assertEquals(
            listOf(listOf("file", "content://media/external/video/media/5") + fields),
            mediaStore("queryVideos", mapOf("volumeName" to "external", "trashed" to true)).value,
        )
        // Setting trashed to true on the video query reaches the provider as MATCH_ONLY under
        // QUERY_ARG_MATCH_TRASHED.
        assertEquals(MediaStore.MATCH_ONLY, media.queryArgs!!.getInt(MediaStore.QUERY_ARG_MATCH_TRASHED))
    }

    @Test
    fun queryFilesJoinsItsConditionsWithOrAndSkipsUnknownExtensions() {
        // Passes one media type, two relative paths and two extensions. "zzzz" has no known MIME
        // type and adds no condition.
        mediaStore("queryFiles", mapOf("volumeName" to "external", "mediaType" to 2, "relativePaths" to listOf("A/", "B/"), "extensions" to listOf("mp3", "zzzz")))
        // All conditions are joined with OR, so a row matches if any one holds. The arguments
        // follow the placeholders in the same order, with mp3 turned into audio/mpeg.
        assertEquals("media_type = ? or relative_path = ? or relative_path = ? or mime_type = ?", media.selection)
        assertEquals(listOf("2", "A/", "B/", "audio/mpeg"), media.selectionArgs)
    }

    @Test
    fun rowsWithoutDisplayNameOrRelativePathAreLeftOutAndAMissingVolumeIsUnknown() {
        // Three copies of the row, each missing one column. Only the copy without a volume name
        // survives the query.
        media.rows += row + (MediaColumns.DISPLAY_NAME to null)
        media.rows += row + (MediaColumns.RELATIVE_PATH to null)
        media.rows += row + (MediaColumns.VOLUME_NAME to null)
        for (method in listOf("queryFiles", "queryVideos")) {
            val files = mediaStore(method, mapOf("volumeName" to "external", "trashed" to false)).value as List<*>
            // Index 5 of a decoded record is the volume name, after the tag, URI, size, name and
            // relative path. A single "Unknown" shows that the two incomplete rows were dropped
            // and the null volume was replaced.
            assertEquals(listOf("Unknown"), files.map { (it as List<*>)[5] })
        }
        // With trashed false, the trashed-match argument is left out entirely rather than set.
        assertFalse(media.queryArgs!!.containsKey(MediaStore.QUERY_ARG_MATCH_TRASHED))
    }

    @Test
    fun mediaStoreFactsAndUriMapping() {
        // A mounted volume is added to the StorageManager before the volume names are asked for.
        val storage = shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager::class.java))
        storage.addStorageVolume(StorageVolumeBuilder("p", File("/storage/p"), "P", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).build())
        // Canned Bundles are keyed by the provider call() method name. The version is read from
        // EXTRA_TEXT and each URI from "uri", so the mapping answers are exactly these strings.
        media.callResults["get_version"] = Bundle().apply { putString(Intent.EXTRA_TEXT, "v7") }
        media.callResults["get_media_uri"] = Bundle().apply { putParcelable("uri", Uri.parse("content://media/external/video/media/5")) }
        media.callResults["get_document_uri"] = Bundle().apply { putParcelable("uri", Uri.parse("content://docs/document/5")) }
        assertEquals("v7", mediaStore("getVersion", "external_primary").value)
        assertEquals(listOf("external_primary"), mediaStore("getExternalVolumeNames").value)
        assertEquals("content://media/external/video/media/5", mediaStore("getMediaUri", mapOf("documentUriString" to "content://docs/document/5")).value)
        assertEquals("content://docs/document/5", mediaStore("getDocumentUri", mapOf("mediaUriString" to "content://media/external/video/media/5")).value)
    }

    @Test
    @Config(shadows = [ScanningShadow::class])
    fun imagesAreSavedAndCreatedTrashAndDeleteAreAskedAndPathsScanned() {
        // parentDirname is placed under Pictures, giving the relative path Pictures/shots. The
        // three bytes must land in the single file the provider opened.
        val image = mapOf("name" to "a.png", "byteArray" to byteArrayOf(1, 2, 3), "mimeType" to "image/png", "parentDirname" to "shots")
        assertEquals(true, mediaStore("saveImage", image).value)
        assertEquals("Pictures/shots", media.inserted[0].getAsString(MediaColumns.RELATIVE_PATH))
        assertEquals(listOf<Byte>(1, 2, 3), media.files.values.single().readBytes().toList())
        assertEquals("content://media/external_primary/images/media/2", mediaStore("createImage", mapOf("displayName" to "b.png", "mimeType" to "image/png")).value)

        // Both the trash call() and the delete call() return this same PendingIntent under
        // "result".
        val request = PendingIntent.getActivity(dart.activity, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        media.callResults["create_trash_request"] = Bundle().apply { putParcelable("result", request) }
        media.callResults["create_delete_request"] = media.callResults["create_trash_request"]!!
        val trash = mediaStore("createTrashRequest", mapOf("isTrashed" to true, "uriList" to listOf("content://media/external/file/5")))
        val delete = mediaStore("createDeleteRequest", listOf("content://media/external/file/5"))
        // The two request codes are answered separately, one OK and one cancelled. The replies
        // stay pending until then. The assertion expects trash to be true and delete to be false,
        // so each reply must follow its own code.
        shadowOf(dart.activity).callOnActivityResult(7889427, Activity.RESULT_OK, null)
        shadowOf(dart.activity).callOnActivityResult(7889426, Activity.RESULT_CANCELED, null)
        assertEquals(true to false, trash.value to delete.value)

        // Under ScanningShadow each path maps to a URI ending in its length: "/a" to 2 and "/bb"
        // to 3.
        val scanned = mediaStore("scanFilePaths", mapOf("paths" to listOf("/a", "/bb")))
        assertEquals(mapOf("/a" to "content://media/external/file/2", "/bb" to "content://media/external/file/3"), scanned.value)
    }
}
