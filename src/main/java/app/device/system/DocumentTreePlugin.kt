/*
 * Lets Flutter pick a document tree through the system picker and read document metadata from tree
 * URIs over a method channel. request needs an attached activity: it registers a one-shot result
 * listener and then launches the picker. queryTreeUris and listFile resolve a document ID from
 * each URI and query the provider for MIME type, name, size and flags. They reply with
 * DocumentInfo entries built from those columns. Both continue past failures and reply with
 * whatever they collected.
 */
package app.device.system

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.common.StandardMethodCodec

class DocumentTreePlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    private lateinit var context: Context
    private lateinit var channel: MethodChannel
    /**
     * Set in onAttachedToActivity and replaced on a config-change reattach. request reads it both
     * to add its listener and to launch the picker.
     */
    private lateinit var activityBinding: ActivityPluginBinding

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            "xyz.re.player.ex/DocumentTreeChannel",
            StandardMethodCodec.INSTANCE,
            flutterPluginBinding.binaryMessenger.makeBackgroundTaskQueue(),
        )
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {

            "request" -> {
                // Opens the tree picker. Its result arrives in the listener below rather than as a
                // return value.
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)

                // The listener is added before the launch, so the picker's result always finds it
                // in place.
                activityBinding.addActivityResultListener(
                    object : PluginRegistry.ActivityResultListener {
                        override fun onActivityResult(
                            requestCode: Int,
                            resultCode: Int,
                            data: Intent?
                        ): Boolean {
                            // Only the result for the request code used at launch is claimed.
                            // Returning false passes any other result on to other listeners.
                            if (requestCode == 7889425) {
                                // A cancelled picker or a result without data replies null;
                                // otherwise the reply is the picked tree URI as a string.
                                val uriString = if (resultCode == Activity.RESULT_OK && data != null) {
                                    data.data?.toString()
                                } else {
                                    null // user denied
                                }
                                result.success(uriString)
                                // Removing itself makes the listener one-shot, so each request's
                                // result callback is answered once and the next request adds a
                                // fresh listener.
                                activityBinding.removeActivityResultListener(this)
                                return true
                            }
                            return false
                        }
                    }
                )

                activityBinding.activity.startActivityForResult(intent, 7889425)
            }

            "queryTreeUris" -> {
                val contentResolver = context.contentResolver
                // The argument is a bare list of URI strings, not a map.
                val treeUriStringList: List<String> = call.arguments as List<String>
                val treeUriList: List<Uri> = treeUriStringList.map(Uri::parse)
                val documentInfoList: MutableList<DocumentInfo> = ArrayList()

                val selectedColumns = arrayOf(
                    Document.COLUMN_MIME_TYPE,
                    Document.COLUMN_DISPLAY_NAME,
                    Document.COLUMN_SIZE,
                    Document.COLUMN_FLAGS,
                )

                for (treeUri in treeUriList) {
                    // A URI that already points at a document inside a tree uses that document's
                    // ID, while a bare tree URI uses the tree's root ID. So a picked tree
                    // describes its root, and a child URI from listFile describes that child.
                    val documentId = if (DocumentsContract.isDocumentUri(context, treeUri)) {
                        DocumentsContract.getDocumentId(treeUri)
                    } else {
                        DocumentsContract.getTreeDocumentId(treeUri)
                    }

                    // Building the URI or querying can throw, for example for a revoked tree. Such
                    // a tree is skipped with continue and adds no entry.
                    val cursor: Cursor? = try {
                        val documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId)
                        contentResolver.query(documentUri, selectedColumns, null, null, null)
                    } catch (e: Exception) {
                        continue
                    }

                    try {
                        cursor?.use {
                            val mimeTypeIdx = it.getColumnIndexOrThrow(Document.COLUMN_MIME_TYPE)
                            val displayNameIdx = it.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME)
                            val sizeIdx = it.getColumnIndexOrThrow(Document.COLUMN_SIZE)
                            val flagsIdx = it.getColumnIndexOrThrow(Document.COLUMN_FLAGS)

                            // Only the first row is used. An empty or null cursor adds nothing, so
                            // the reply can be shorter than the input list: three URIs with one
                            // revoked give two entries.
                            if (it.moveToNext()) {
                                val mimeType = it.getString(mimeTypeIdx)
                                val displayName = it.getString(displayNameIdx)
                                val size = it.getLong(sizeIdx)
                                val flags = it.getInt(flagsIdx)
                                // The virtual flag is checked only from API 24 (N) on; older
                                // devices always report false.
                                val isVirtual =
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                                    (flags and Document.FLAG_VIRTUAL_DOCUMENT) != 0
                                // The entry records the input URI, not the built document URI, so
                                // callers can match entries to what they sent. An entry counts as
                                // a directory when its MIME type equals the directory MIME type.
                                documentInfoList.add(
                                    DocumentInfo.create(
                                        treeUri.toString(),
                                        displayName,
                                        mimeType,
                                        mimeType == Document.MIME_TYPE_DIR,
                                        isVirtual,
                                        size
                                    )
                                )
                            }
                        }
                    } catch (e: Exception) {
                        // A failing tree is skipped; the remaining trees are still queried
                    }
                }
                result.success(documentInfoList)
            }

            "listFile" -> {
                val uriString = call.arguments as String
                val contentResolver = context.contentResolver
                val treeUri = Uri.parse(uriString)
                val documentInfoList: MutableList<DocumentInfo> = ArrayList()

                // Uses the same ID choice as queryTreeUris. Listing a child document URI lists
                // that child's children, and a bare tree URI lists the children of the root.
                val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                    treeUri,
                    if (DocumentsContract.isDocumentUri(context, treeUri)) {
                        DocumentsContract.getDocumentId(treeUri)
                    } else {
                        DocumentsContract.getTreeDocumentId(treeUri)
                    },
                )

                // The document ID is requested here as well, because each child needs its own URI.
                val selectedColumns = arrayOf(
                    Document.COLUMN_DOCUMENT_ID,
                    Document.COLUMN_MIME_TYPE,
                    Document.COLUMN_DISPLAY_NAME,
                    Document.COLUMN_SIZE,
                    Document.COLUMN_FLAGS
                )

                // The collected entries are always returned, even when the query fails
                try {
                    // A null cursor returns early, but the return still passes through finally, so
                    // an empty list is sent.
                    val cursor = contentResolver.query(
                        childrenUri,
                        selectedColumns,
                        null,
                        null,
                        null,
                    ) ?: return

                    cursor.use {
                        val documentIdIdx = it.getColumnIndexOrThrow(Document.COLUMN_DOCUMENT_ID)
                        val mimeTypeIdx = it.getColumnIndexOrThrow(Document.COLUMN_MIME_TYPE)
                        val displayNameIdx = it.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME)
                        val sizeIdx = it.getColumnIndexOrThrow(Document.COLUMN_SIZE)
                        val flagsIdx = it.getColumnIndexOrThrow(Document.COLUMN_FLAGS)

                        while (it.moveToNext()) {
                            val documentId = it.getString(documentIdIdx)
                            val mimeType = it.getString(mimeTypeIdx)
                            val displayName = it.getString(displayNameIdx)
                            val size = it.getLong(sizeIdx)
                            val flags = it.getInt(flagsIdx)
                            // Each child URI is built under the same tree, so it stays within the
                            // tree's grant and can be passed back to listFile or to the
                            // content-resolver calls. For example, a root holding one folder and
                            // one file gives two entries, with only the folder flagged as a
                            // directory.
                            val documentUri = DocumentsContract.buildDocumentUriUsingTree(
                                treeUri,
                                documentId,
                            )
                            val isVirtual = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                                (flags and Document.FLAG_VIRTUAL_DOCUMENT) != 0
                            documentInfoList.add(
                                DocumentInfo.create(
                                    documentUri.toString(),
                                    displayName,
                                    mimeType,
                                    mimeType == Document.MIME_TYPE_DIR,
                                    isVirtual,
                                    size,
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                    // If a row fails midway, the rows read so far are sent below, as the only reply.
                } finally {
                    result.success(documentInfoList)
                }
            }

            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the channel is unhooked here; the activity binding stays stored.
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // The new activity's binding replaces the old one, so later requests launch from the
        // current activity.
        activityBinding = binding
    }

    /**
     * Nothing is cleared here; the previous binding stays stored until the next attach.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onDetachedFromActivity() {
    }

}
