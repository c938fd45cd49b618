/*
 * Connects a Flutter method channel to Android's MediaStore, so Dart code can list files, audio
 * and videos, create or write images, convert between media and document URIs, ask the user to
 * trash or delete items, and scan file paths. Calls arrive in onMethodCall, which checks the API
 * level, reads the arguments and either calls a private query helper or works with the content
 * resolver directly. onAttachedToEngine must run first, because it sets applicationContext and the
 * channel. The trash and delete requests also need activityBinding from onAttachedToActivity, and
 * they reply later through a one-shot listener that matches the system dialog's request code.
 */
package app.device.system

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import io.flutter.plugin.common.StandardMethodCodec

/**
 * One instance serves as the plugin, the method call handler and the activity-aware component, so
 * the channel callbacks and the activity listeners share the same fields.
 */
class MediaStorePlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

  /**
   * Assigned in onAttachedToEngine and cleared of its handler in onDetachedFromEngine.
   */
  private lateinit var channel: MethodChannel
  /**
   * Assigned on attach and on reattach, and never cleared on detach, so it keeps the last binding
   * it was given; reading it before any attach throws UninitializedPropertyAccessException.
   */
  private lateinit var activityBinding: ActivityPluginBinding
  /**
   * Taken from the engine binding, so queries and inserts do not depend on an activity being
   * present.
   */
  private lateinit var applicationContext: Context

  /**
   * A getter rather than a stored value, so every access reads the current binding's activity.
   */
  private val activity get() = activityBinding.activity
  private val resolver get() = applicationContext.contentResolver

  /**
   * Builds a WHERE clause from the optional filters and joins every condition with " or ", so a
   * row matches if it meets any one filter; for example, mediaType 1, relativePaths ["DCIM/"] and
   * extensions ["jpg"] give "media_type = ? or relative_path = ? or mime_type = ?" with args ["1",
   * "DCIM/", "image/jpeg"].
   */
  private fun queryFiles(
    volumeName: String,
    mediaType: Int?,
    extensions: List<String>?,
    relativePaths: List<String>?
  ): List<MediaStoreFile> {
    val fileList = mutableListOf<MediaStoreFile>()
    // Column indexes are looked up by name below, so the order of this array does not matter, but
    // every column read later must be listed here.
    val projection = arrayOf(
      MediaStore.Files.FileColumns._ID,
      MediaStore.Files.FileColumns.DISPLAY_NAME,
      MediaStore.Files.FileColumns.RELATIVE_PATH,
      MediaStore.Files.FileColumns.SIZE,
      MediaStore.Files.FileColumns.VOLUME_NAME,
      MediaStore.Files.FileColumns.DATA,
      MediaStore.Files.FileColumns.DATE_MODIFIED
    )

    val selection = StringBuilder()
    val args = mutableListOf<String>()
    // When present, mediaType is always the first condition, so it never needs a leading
    // separator.
    if (mediaType != null) {
      selection.append("${MediaStore.Files.FileColumns.MEDIA_TYPE} = ?")
      args.add(mediaType.toString())
    }
    if (relativePaths != null) for (relativePath in relativePaths) {
      // The separator goes in only after an earlier condition, which keeps the clause from
      // starting with " or ".
      if (selection.isNotEmpty()) selection.append(" or ")
      selection.append("${MediaStore.Files.FileColumns.RELATIVE_PATH} = ?")
      args.add(relativePath)
    }
    if (extensions != null) for (extension in extensions) {
      // An extension with no known MIME type is dropped entirely, adding neither a clause nor an
      // argument; if every filter drops out, the query runs with no selection and returns the
      // whole volume.
      val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: continue
      if (selection.isNotEmpty()) selection.append(" or ")
      selection.append("${MediaStore.Files.FileColumns.MIME_TYPE} = ?")
      args.add(mimeType)
    }

    val collection = MediaStore.Files.getContentUri(volumeName)
    // An empty selection and empty args become null, which asks for all rows. If query returns
    // null, the use block is skipped and an empty list comes back.
    applicationContext.contentResolver.query(
      collection,
      projection,
      if (selection.isNotEmpty()) selection.toString() else null,
      if (args.isNotEmpty()) args.toTypedArray() else null,
      null
    )?.use { cursor ->
      val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
      // getColumnIndexOrThrow throws IllegalArgumentException for a column the cursor lacks; that
      // is an Exception, so it leaves this method and becomes result.error in onMethodCall.
      val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
      val relativePathCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.RELATIVE_PATH)
      val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)
      val volumeNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.VOLUME_NAME)
      val dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)
      val modifiedCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED)

      while (cursor.moveToNext()) {
        // Only Errors raised while reading a row are logged, and that row is skipped; an Exception
        // still ends the whole query.
        try {
          val id = cursor.getLong(idColumn)
          // The per-item URI is built from the queried volume and the row id, not from the row's
          // own VOLUME_NAME.
          val contentUri = MediaStore.Files.getContentUri(volumeName, id)
          // Rows missing a display name or relative path are skipped through continue; the try
          // block does not stop that.
          val displayName = cursor.getString(nameColumn) ?: continue
          val relativePath = cursor.getString(relativePathCol) ?: continue
          val size = cursor.getLong(sizeCol)
          // A null volume name is replaced by "Unknown" instead of dropping the row.
          val volume = cursor.getString(volumeNameColumn) ?: "Unknown"

          // DATA is passed through as read, so the path field may be null.
          fileList.add(
            MediaStoreFile(
              contentUri.toString(),
              size,
              displayName,
              relativePath,
              volume,
              cursor.getString(dataColumn),
              cursor.getLong(modifiedCol)
            )
          )
        } catch (e: Error) {
          Log.v("MediaStoreChannel", "queryFiles: $e")
        }
      }
    }

    return fileList
  }

  /**
   * Runs with no selection, so it returns every audio row on the volume. Unlike queryFiles, null
   * strings are not skipped; they go straight into MediaStoreAudio.
   */
  private fun queryAudios(volumeName: String): List<MediaStoreAudio> {
    val audioList = mutableListOf<MediaStoreAudio>()
    val projection = arrayOf(
      MediaStore.Audio.AudioColumns._ID,
      MediaStore.Audio.AudioColumns.DISPLAY_NAME,
      MediaStore.Audio.AudioColumns.RELATIVE_PATH,
      MediaStore.Audio.AudioColumns.VOLUME_NAME,
      MediaStore.Audio.AudioColumns.SIZE,
      MediaStore.Audio.AudioColumns.DATE_MODIFIED,
      MediaStore.Audio.AudioColumns.AUTHOR,
      MediaStore.Audio.AudioColumns.ALBUM,
      MediaStore.Audio.AudioColumns.ARTIST,
      MediaStore.Audio.AudioColumns.ALBUM_ARTIST,
      MediaStore.Audio.AudioColumns.TITLE,
      MediaStore.Audio.AudioColumns.DURATION,
      MediaStore.Audio.AudioColumns.DATA
    )

    val collection = MediaStore.Audio.Media.getContentUri(volumeName)
    applicationContext.contentResolver.query(collection, projection, null, null, null)?.use { cursor ->
      // Column index
      val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns._ID)
      val displayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DISPLAY_NAME)
      val pathColumn =
        cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.RELATIVE_PATH)
      val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.SIZE)
      val volumeNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.VOLUME_NAME)
      val dateModifiedColumn =
        cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATE_MODIFIED)
      val authorColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.AUTHOR)
      val albumColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM)
      val artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST)
      val albumArtistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ARTIST)
      val titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE)
      val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION)
      val dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA)

      while (cursor.moveToNext()) {
        try {
          val id = cursor.getLong(idColumn)
          // The URI is built from the audio collection of the requested volume and the row id,
          // then turned into a string for the codec.
          val contentUri = MediaStore.Audio.Media.getContentUri(volumeName, id).toString()

          audioList.add(
            MediaStoreAudio(
              contentUri,
              cursor.getLong(sizeColumn),
              cursor.getString(displayNameColumn),
              cursor.getString(pathColumn),
              cursor.getString(volumeNameColumn),
              cursor.getString(dataColumn),
              cursor.getLong(dateModifiedColumn),
              cursor.getLong(durationColumn),
              cursor.getString(authorColumn),
              cursor.getString(albumColumn),
              cursor.getString(artistColumn),
              cursor.getString(albumArtistColumn),
              cursor.getString(titleColumn),
            )
          )
        } catch (e: Error) {
          Log.v("MediaStoreChannel", "queryAudios: $e")
        }
      }
    }

    return audioList
  }

  /**
   * Uses the Bundle overload of query, because the trash-matching flag can only be given as a
   * query argument. With trashed false, no flag is set and MediaStore applies its default
   * matching.
   */
  private fun queryVideos(
    volumeName: String,
    trashed: Boolean,
    relativePaths: List<String>?
  ): List<MediaStoreFile> {
    val videoList = mutableListOf<MediaStoreFile>()
    val projection = arrayOf(
      MediaStore.MediaColumns._ID,
      MediaStore.MediaColumns.DISPLAY_NAME,
      MediaStore.MediaColumns.RELATIVE_PATH,
      MediaStore.MediaColumns.DATA,
      MediaStore.MediaColumns.SIZE,
      MediaStore.MediaColumns.DATE_MODIFIED,
      MediaStore.MediaColumns.VOLUME_NAME,
    )
    val bundle = Bundle()
    if (trashed) {
      // MATCH_ONLY limits the result to items in the trash.
      bundle.putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_ONLY)
    }

    val selection = StringBuilder()
    val args = mutableListOf<String>()
    // Relative paths are joined with " or ", so a video in any listed folder matches.
    if (relativePaths != null) for (relativePath in relativePaths) {
      if (selection.isNotEmpty()) selection.append(" or ")
      selection.append("${MediaStore.MediaColumns.RELATIVE_PATH} = ?")
      args.add(relativePath)
    }
    // The selection and its args go into the same Bundle as the trash flag, so both filters apply
    // in one query.
    if (selection.isNotEmpty()) bundle.putString(
      ContentResolver.QUERY_ARG_SQL_SELECTION,
      selection.toString()
    )
    if (args.isNotEmpty()) bundle.putStringArray(
      ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
      args.toTypedArray()
    )

    val collection = MediaStore.Video.Media.getContentUri(volumeName)
    applicationContext.contentResolver.query(collection, projection, bundle, null)?.use { cursor ->
      val idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
      val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
      val relativePathColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)
      val dataColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
      val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
      val modifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
      val volumeNameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.VOLUME_NAME)

      // Row handling matches queryFiles: rows without a name or path are skipped, and a null
      // volume becomes "Unknown".
      while (cursor.moveToNext()) {
        try {
          val id = cursor.getLong(idColumn)
          val contentUri = MediaStore.Video.Media.getContentUri(volumeName, id)
          val displayName = cursor.getString(nameColumn) ?: continue
          val relativePath = cursor.getString(relativePathColumn) ?: continue
          val size = cursor.getLong(sizeColumn)
          val volume = cursor.getString(volumeNameColumn) ?: "Unknown"

          videoList.add(
            MediaStoreFile(
              contentUri.toString(),
              size,
              displayName,
              relativePath,
              volume,
              cursor.getString(dataColumn),
              cursor.getLong(modifiedColumn)
            )
          )
        } catch (e: Error) {
          Log.v("MediaStoreChannel", "queryVideos: $e")
        }
      }
    }
    return videoList
  }

  /**
   * Must run before any call reaches onMethodCall, since it sets the context that every handler
   * uses.
   */
  override fun onAttachedToEngine(binding: FlutterPluginBinding) {
    applicationContext = binding.applicationContext
    // The background task queue runs handler calls off the platform main thread, so long cursor
    // walks do not block the UI; results are encoded by the codec passed here.
    channel = MethodChannel(
      binding.binaryMessenger,
      "xyz.re.player.ex/MediaStoreChannel",
      StandardMethodCodec(MediaStoreCodec()),
      binding.binaryMessenger.makeBackgroundTaskQueue()
    )
    channel.setMethodCallHandler(this)
  }

  /**
   * Most branches reply at once. The trash and delete branches reply later from a listener, and
   * scanFilePaths replies from the scanner callback.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "queryFiles" -> {
        // On devices below API 30 the call is answered with notImplemented, and no query is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
          return result.notImplemented()
        }
        // The !! runs before the try, so a missing volumeName throws here and is not turned into
        // result.error by this branch.
        val volumeName = call.argument<String>("volumeName")!!
        val mediaType = call.argument<Int?>("mediaType")
        val extensions = call.argument<List<String>?>("extensions")
        val relativePaths = call.argument<List<String>?>("relativePaths")
        try {
          val data = queryFiles(volumeName, mediaType, extensions, relativePaths)
          return result.success(data)
        } catch (e: Exception) {
          // The error code is the exception's class name, and the full stack trace is sent as
          // details.
          return result.error(e.javaClass.name, e.message, e.stackTraceToString())
        }
      }

      "queryAudios" -> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
          return result.notImplemented()
        }
        // This method takes the whole argument as the volume name string, not a map.
        val volumeName = call.arguments<String>()!!
        try {
          val data = queryAudios(volumeName)
          return result.success(data)
        } catch (e: Exception) {
          return result.error(e.javaClass.name, e.message, e.stackTraceToString())
        }
      }

      "queryVideos" -> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
          return result.notImplemented()
        }
        val volumeName = call.argument<String>("volumeName")!!
        // trashed is required; a missing value throws before the query starts.
        val trashed = call.argument<Boolean>("trashed")!!
        val relativePaths = call.argument<List<String>?>("relativePaths")
        try {
          val data = queryVideos(volumeName, trashed, relativePaths)
          return result.success(data)
        } catch (e: Exception) {
          return result.error(e.javaClass.name, e.message, e.stackTraceToString())
        }
      }

      "getVersion" -> {
        // getVersion and getExternalVolumeNames need only API 29, one level lower than the query
        // methods.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
          return result.notImplemented()
        }
        val volumeName = call.arguments<String>()!!
        return result.success(MediaStore.getVersion(applicationContext, volumeName))
      }

      "getExternalVolumeNames" -> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
          return result.notImplemented()
        }
        // The Set of volume names is turned into a List before it is sent.
        return result.success(MediaStore.getExternalVolumeNames(applicationContext).toList())
      }

      "getMediaUri" -> {
        // getMediaUri and getDocumentUri exist only from API Q too.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
          return result.notImplemented()
        }
        val documentUri = call.argument<String>("documentUriString")
        // A null result from getMediaUri reaches Dart as null.
        val uri = MediaStore.getMediaUri(applicationContext, Uri.parse(documentUri))
        return result.success(uri?.toString())
      }

      "getDocumentUri" -> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
          return result.notImplemented()
        }
        val mediaUri = call.argument<String>("mediaUriString")
        val uri = MediaStore.getDocumentUri(applicationContext, Uri.parse(mediaUri))
        return result.success(uri?.toString())
      }

      "saveImage" -> {
        // saveImage has no API gate; only the target URI and the folder column depend on the API
        // level.
        val name = call.argument<String>("name")
        val byteArray = call.argument<ByteArray>("byteArray")
        val mimeType = call.argument<String>("mimeType")
        val parentDirname = call.argument<String?>("parentDirname")

        // From API 29 the primary external volume is named explicitly; older devices use the
        // legacy external images URI.
        val outputUri =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Images.Media.getContentUri(
            MediaStore.VOLUME_EXTERNAL_PRIMARY
          )
          else MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        val contentValues = ContentValues().apply {
          // RELATIVE_PATH is set only from API 29, so on older devices parentDirname is ignored.
          // For example, "Foo" becomes "Pictures/Foo".
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) if (parentDirname != null) {
            put(
              MediaStore.Images.Media.RELATIVE_PATH,
              "${Environment.DIRECTORY_PICTURES}/$parentDirname"
            )
          }
          if (mimeType != null) {
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
          }
          put(MediaStore.Images.Media.DISPLAY_NAME, name)
        }

        // insert returns null on failure, and the call then ends with success(false) rather than
        // an error.
        val uri = resolver.insert(outputUri, contentValues)

        if (uri != null) {
          val stream = resolver.openOutputStream(uri)
          if (stream != null) {
            // use closes the stream even if write throws, after the bytes have been written and
            // flushed.
            stream.use { outStream ->
              outStream.write(byteArray)
              outStream.flush()
            }

            return result.success(true)
          }
        }

        // Reached when the insert failed or no output stream could be opened.
        return result.success(false)
      }

      "createImage" -> {
        // Inserts the same kind of row as saveImage but writes no bytes; it returns the new item's
        // URI string, or null, so the caller can fill it in later.
        val name = call.argument<String>("displayName")
        val mimeType = call.argument<String>("mimeType")
        val parentDirname = call.argument<String?>("parentDirname")

        val outputUri =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Images.Media.getContentUri(
            MediaStore.VOLUME_EXTERNAL_PRIMARY
          )
          else MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        val contentValues = ContentValues().apply {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) if (parentDirname != null) {
            put(
              MediaStore.Images.Media.RELATIVE_PATH,
              "${Environment.DIRECTORY_PICTURES}/$parentDirname"
            )
          }
          if (mimeType != null) {
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
          }
          put(MediaStore.Images.Media.DISPLAY_NAME, name)
        }

        val uri = resolver.insert(outputUri, contentValues)
        return result.success(uri?.toString())
      }

      "createTrashRequest" -> {
        // Below API 30 this answers false instead of notImplemented, so Dart sees it as a declined
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
          return result.success(false)
        }
        val isTrashed = call.argument<Boolean>("isTrashed")
        val uriList = call.argument<List<String>>("uriList")!!.map(Uri::parse)
        val pendingIntent = MediaStore.createTrashRequest(resolver, uriList, isTrashed!!)
        // The listener is registered before the dialog starts, so the activity result always finds
        // it; the Result is answered only there.
        activityBinding.addActivityResultListener(TrashRequestListener(result, this))
        // The request code lets the matching listener claim the result; the zeros mean no extra
        // intent flags and no options.
        activity.startIntentSenderForResult(
          pendingIntent.intentSender,
          CUSTOM_TRASH_REQUEST_CODE,
          null,
          0,
          0,
          0
        )
      }

      "createDeleteRequest" -> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
          return result.success(false)
        }
        // The whole argument is the list of URI strings; no isTrashed flag is needed here.
        val uriList = call.arguments<List<String>>()!!.map(Uri::parse)
        val pendingIntent = MediaStore.createDeleteRequest(resolver, uriList)
        activityBinding.addActivityResultListener(DeleteRequestListener(result, this))
        activity.startIntentSenderForResult(
          pendingIntent.intentSender,
          CUSTOM_DELETE_REQUEST_CODE,
          null,
          0,
          0,
          0
        )
      }

      "scanFilePaths" -> {
        // MediaScannerConnection calls back once for each path, in any order. The reply is sent
        // when the map holds as many entries as there are paths, so three paths reply after the
        // third callback.
        val paths = call.argument<List<String>>("paths")!!
        val mimeTypes = call.argument<List<String>>("mimeTypes")
        // A null value means the scanner produced no URI for that path.
        val uriMap = mutableMapOf<String, String?>()

        MediaScannerConnection.scanFile(
          applicationContext,
          paths.toTypedArray(),
          mimeTypes?.toTypedArray(),
        ) { path: String, uri: Uri? ->
          uriMap[path] = uri?.toString()
          // Reply once every requested path has been reported
          if (uriMap.size == paths.size) {
            result.success(uriMap)
          }
        }
      }

      else -> result.notImplemented()
    }
  }

  /**
   * First attach and reattach do the same thing: store the new binding.
   */
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    onReattachedToActivityForConfigChanges(binding)
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activityBinding = binding
  }

  /**
   * Neither detach callback clears activityBinding or removes pending listeners.
   */
  override fun onDetachedFromActivity() {}
  override fun onDetachedFromActivityForConfigChanges() {}

  /**
   * Removing the handler stops further calls; the channel field itself stays set.
   */
  override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  /**
   * Returns true only for its own request code, so results meant for other listeners pass on
   * unchanged.
   */
  class TrashRequestListener(
    private val result: Result,
    private val plugin: MediaStorePlugin
  ) : ActivityResultListener {
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
      if (requestCode == CUSTOM_TRASH_REQUEST_CODE) {
        // RESULT_OK means the user approved; any other code, including cancel, gives false.
        result.success(resultCode == Activity.RESULT_OK)
        // Removing itself after one reply keeps a later result from answering the same Result
        // twice.
        plugin.activityBinding.removeActivityResultListener(this)
        return true
      }
      return false
    }
  }

  /**
   * Works the same way as TrashRequestListener, but with the delete request code.
   */
  class DeleteRequestListener(
    private val result: Result,
    private val plugin: MediaStorePlugin
  ) : ActivityResultListener {
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
      if (requestCode == CUSTOM_DELETE_REQUEST_CODE) {
        result.success(resultCode == Activity.RESULT_OK)
        plugin.activityBinding.removeActivityResultListener(this)
        return true
      }
      return false
    }
  }

  companion object {
    /**
     * Each listener checks only this code, so the two values must differ to keep trash and delete
     * results apart.
     */
    private const val CUSTOM_TRASH_REQUEST_CODE = 7889427
    private const val CUSTOM_DELETE_REQUEST_CODE = 7889426
  }
}
