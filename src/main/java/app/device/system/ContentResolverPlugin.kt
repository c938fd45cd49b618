/*
 * Exposes Android content-resolver operations to Flutter over a method channel: each call names an
 * operation and passes a URI string, and the handler resolves it through the application context's
 * content resolver and answers on the result. onAttachedToEngine must run before any call, since
 * it sets both the context and the channel. onDetachedFromEngine unhooks the handler. The branches
 * share no state besides the context, so each one stands alone.
 */
package app.device.system

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream

class ContentResolverPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private lateinit var channel: MethodChannel
    private lateinit var applicationContext: Context

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        applicationContext = flutterPluginBinding.applicationContext
        // The background task queue runs the handler off the main thread, so the blocking queries,
        // reads and writes below do not stall the UI.
        channel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            "xyz.re.player.ex/ContentResolverChannel",
            StandardMethodCodec.INSTANCE,
            flutterPluginBinding.binaryMessenger.makeBackgroundTaskQueue(),
        )
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val contentResolver = applicationContext.contentResolver

        when (call.method) {
            "queryDisplayName" -> {
                val uriString: String = call.argument("uriString")!!
                val uri = Uri.parse(uriString)

                // All columns are requested. A provider that returns no cursor gets a null reply.
                val cursor = contentResolver.query(
                    uri,
                    null,
                    null,
                    null,
                    null,
                    null,
                ) ?: return result.success(null)

                cursor.use {
                    val columnIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // Only the first row is read, so a URI matching several rows still yields one
                    // name. An empty cursor replies null.
                    if (it.moveToNext()) {
                        val displayName = it.getString(columnIndex)
                        result.success(displayName)
                    } else {
                        result.success(null)
                    }
                }
            }

            "getPersistedUriReadPermissions" -> {
                try {
                    // Keeps grants that include read access, as URI strings, and drops write-only
                    // ones. Any failure is reported with the exception's class name as the error
                    // code.
                    val persistedUris =
                        contentResolver.persistedUriPermissions.mapNotNull {
                            if (it.isReadPermission) {
                                it.uri.toString()
                            } else {
                                null
                            }
                        }
                    result.success(persistedUris)
                } catch (e: Exception) {
                    result.error(e.javaClass.name, e.message, null)
                }
            }

            "openFileDescriptor" -> {
                val uriString = call.argument<String>("uriString")!!
                val mode = call.argument<String>("mode")
                val uri = Uri.parse(uriString)
                try {
                    // A missing mode (the !! throws inside the try) and a failed open both reply
                    // with code FileNotFound.
                    val parcelFileDescriptor: ParcelFileDescriptor? =
                        contentResolver.openFileDescriptor(uri, mode!!)
                    // detachFd hands the raw descriptor number to the Dart side, which then owns
                    // closing it; use closes only the detached wrapper. A null descriptor replies
                    // null.
                    val fd: Int? = parcelFileDescriptor?.use {
                        parcelFileDescriptor.detachFd()
                    }
                    result.success(fd)
                } catch (e: Exception) {
                    result.error("FileNotFound", e.message, null)
                }
            }

            "writeBytes" -> {
                val uriString: String = call.argument("uriString")!!
                val bytes: ByteArray? = call.argument("bytes")
                val uri = Uri.parse(uriString)
                // A provider that gives no stream replies false instead of throwing.
                val outputStream: OutputStream? = contentResolver.openOutputStream(uri)
                if (outputStream == null) {
                    result.success(false)
                    return
                }
                // use closes the stream after the flush, even if the write throws; true is sent
                // only after that.
                outputStream.use {
                    it.write(bytes)
                    it.flush()
                }
                result.success(true)
            }

            "isDocumentUri" -> {
                val uriString = call.argument<String>("uriString")
                result.success(DocumentsContract.isDocumentUri(applicationContext, Uri.parse(uriString)))
            }
            
            "readBytes" -> {
                val uriString: String = call.argument("uriString")!!
                val uri = Uri.parse(uriString)
                val inputStream: InputStream?
                try {
                    inputStream = contentResolver.openInputStream(uri)
                } catch (e: FileNotFoundException) {
                    result.success(null)
                    return
                }
                // A missing file replies null, and so does a null stream, because use accepts null
                // and readBytes is then skipped. Otherwise the whole content is read into one
                // array in memory.
                inputStream.use {
                    result.success(it?.readBytes())
                }
            }

            "delete" -> {
                val uriStringList: List<String> = call.argument("uriStringList")!!
                // Each URI is deleted in list order. The row counts are ignored, and one null
                // reply follows the whole list.
                uriStringList.forEach {
                    val uri = Uri.parse(it)
                    contentResolver.delete(uri, null, null)
                }
                result.success(null)
            }

            "takePersistableUriReadPermission" -> {
                // This call passes the URI string as the bare argument, not inside a map.
                val uri = Uri.parse(call.arguments as String)
                try {
                    contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                    // The reply is true once the read grant is persisted. Any failure, such as a
                    // URI that was never granted as persistable, yields false.
                    result.success(true)
                } catch (e: Exception) {
                    result.success(false)
                }
            }
            "releasePersistableUriReadPermission" -> {
                val uri = Uri.parse(call.arguments as String)
                try {
                    contentResolver.releasePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                    // Release replies null whether it succeeds or throws, so the caller cannot
                    // tell the two outcomes apart.
                    result.success(null)
                } catch (e: Exception) {
                    result.success(null)
                }
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clears the handler so that no calls reach this instance after the engine detaches.
        channel.setMethodCallHandler(null)
    }
}
