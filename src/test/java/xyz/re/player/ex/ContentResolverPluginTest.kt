/*
 * Tests ContentResolverChannel and DocumentTreeChannel against a RowsProvider registered under the
 * authority "docs". Every content uri the plugins resolve therefore lands on rows the test fills
 * and lists the test inspects. The first test walks one document uri through a name query, a
 * write, a read, a descriptor, deletion and persisted read permission. The second answers the tree
 * picker with a fake activity result and then queries and lists the tree. The third covers an
 * unreachable tree and a cancelled picker.
 */
package xyz.re.player.ex

import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.OpenableColumns
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContentResolverPluginTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh activity, engine and
     * provider.
     */
    private val dart = Dart()
    /**
     * Every query under "docs" returns this provider's rows, whatever the uri.
     */
    private val docs = RowsProvider.register("docs")
    private fun resolver(method: String, arguments: Any?) = dart.call("ContentResolverChannel", method, arguments)
    private fun trees(method: String, arguments: Any? = null) = dart.call("DocumentTreeChannel", method, arguments)
    private val tree = "content://docs/tree/root"

    @Test
    fun contentUrisAreReadWrittenOpenedDeletedAndTheirReadPermissionsKept() {
        // isDocumentUri needs a documents provider for the uri's authority, so the package manager
        // is told that "docs" answers DocumentsContract.PROVIDER_INTERFACE.
        shadowOf(dart.activity.packageManager).addResolveInfoForIntent(
            Intent(DocumentsContract.PROVIDER_INTERFACE),
            ResolveInfo().apply { providerInfo = ProviderInfo().apply { authority = "docs" } },
        )
        val uri = "content://docs/document/1"
        docs.rows += mapOf(OpenableColumns.DISPLAY_NAME to "a.txt")
        assertEquals("a.txt", resolver("queryDisplayName", mapOf("uriString" to uri)).value)
        // The write goes through the provider's openFile, which backs the uri with one temp file;
        // the read that follows gets the same bytes back.
        assertEquals(true, resolver("writeBytes", mapOf("uriString" to uri, "bytes" to byteArrayOf(4, 5))).value)
        assertArrayEquals(byteArrayOf(4, 5), resolver("readBytes", mapOf("uriString" to uri)).value as ByteArray)
        // Only the reply's type is checked: a descriptor number as an Int.
        assertTrue(resolver("openFileDescriptor", mapOf("uriString" to uri, "mode" to "r")).value is Int)
        assertEquals(true, resolver("isDocumentUri", mapOf("uriString" to uri)).value)
        resolver("delete", mapOf("uriStringList" to listOf(uri)))
        assertEquals(listOf(Uri.parse(uri)), docs.deleted)

        // Unlike the calls above, the permission calls take the bare uri string rather than a map.
        assertEquals(true, resolver("takePersistableUriReadPermission", uri).value)
        assertEquals(listOf(uri), resolver("getPersistedUriReadPermissions", null).value)
        resolver("releasePersistableUriReadPermission", uri)
        // After release the reply is an empty list, not null.
        assertEquals(listOf<String>(), resolver("getPersistedUriReadPermissions", null).value)
    }

    @Test
    fun documentTreesArePickedQueriedAndListed() {
        val request = trees("request")
        // The plugin starts the picker for a result, and the shadow keeps that intent so the test
        // can answer it.
        val picker = shadowOf(dart.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        // receiveResult returns the tree uri as if the user had picked it, which completes the
        // pending request reply.
        shadowOf(dart.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse(tree)))
        assertEquals(tree, request.value)

        // A single virtual row with a file MIME type; it answers both the tree query and the child
        // listing.
        docs.rows += mapOf(
            Document.COLUMN_DOCUMENT_ID to "root/a", Document.COLUMN_MIME_TYPE to "video/mp4", Document.COLUMN_DISPLAY_NAME to "a.mp4",
            Document.COLUMN_SIZE to 3L, Document.COLUMN_FLAGS to Document.FLAG_VIRTUAL_DOCUMENT,
        )
        val a = mapOf("displayName" to "a.mp4", "mimeType" to "video/mp4", "isDirectory" to false, "isVirtual" to true, "size" to 3L)
        // queryTreeUris reports the tree uri itself, together with the row's fields.
        assertEquals(listOf(a + ("uri" to tree)), trees("queryTreeUris", listOf(tree)).value)
        // The child uri is built from the tree and the row's document id, with the slash encoded:
        // "root/a" becomes "root%2Fa".
        assertEquals(listOf(a + ("uri" to "$tree/document/root%2Fa")), trees("listFile", tree).value)
    }

    @Test
    fun aTreeThatCannotBeQueriedIsSkippedAndACancelledPickerAnswersNull() {
        // The only row is a directory; isDirectory comes from MIME_TYPE_DIR.
        docs.rows += mapOf(Document.COLUMN_MIME_TYPE to Document.MIME_TYPE_DIR, Document.COLUMN_DISPLAY_NAME to "root", Document.COLUMN_SIZE to 0L, Document.COLUMN_FLAGS to 0)
        // The first uri names an authority with no provider, yet one result still comes back, so
        // that tree is skipped instead of failing the whole call.
        val found = trees("queryTreeUris", listOf("content://nowhere/tree/x", tree)).value as List<*>
        assertEquals(listOf(true), found.map { (it as Map<*, *>)["isDirectory"] })

        val request = trees("request")
        // The cancelled result still carries a uri, so the null reply shows that the result code
        // alone decides the answer.
        shadowOf(dart.activity).receiveResult(shadowOf(dart.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, Intent().setData(Uri.parse(tree)))
        // answered shows that a reply came, as success(null), rather than none at all.
        assertTrue(request.answered)
        assertNull(request.value)
    }
}
