/*
 * Test harness. Dart builds MainActivity under Robolectric through its full setup, takes its
 * engine and plays the Dart side over the engine's dartEnd messenger. call sends a method call and
 * then idles the main looper, so posted work and the reply are done before it returns. received
 * and events install Dart-side handlers that collect what the platform sends, and they must be
 * installed before the platform is triggered. RowsProvider is a content provider that returns rows
 * the test supplies and records what it was asked.
 */
package xyz.re.player.ex

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** MainActivity launched under Robolectric, and the Dart end of its channels: calls go in there, replies and events come back there. */
class Dart(intent: Intent? = null) {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity = controller.get()
    /**
     * !! fails at once if setup left the activity without an engine.
     */
    val engine = activity.engine!!

    /**
     * Records whichever answer arrives; answered stays false if no reply came, so tests can tell a
     * pending call from success(null).
     */
    class Reply : MethodChannel.Result {
        var answered = false
        var value: Any? = null
        var error: String? = null
        var notImplemented = false
        override fun success(result: Any?) { answered = true; value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answered = true; error = "$errorCode $errorMessage" }
        override fun notImplemented() { answered = true; notImplemented = true }
    }

    /**
     * Prefixes the channel name with "xyz.re.player.ex/" and idles the main looper after sending,
     * so a reply made on the main thread is in the Reply when call returns. The codec parameter
     * lets a test send with another method codec.
     */
    fun call(channel: String, method: String, arguments: Any? = null, codec: StandardMethodCodec = StandardMethodCodec.INSTANCE) =
        Reply().also { MethodChannel(engine.dartEnd, "xyz.re.player.ex/$channel", codec).invokeMethod(method, arguments, it); idle() }

    /** Lists the platform's calls to Dart on [channel], each answered with success(null). */
    fun received(channel: String) = mutableListOf<MethodCall>().also { calls ->
        MethodChannel(engine.dartEnd, "xyz.re.player.ex/$channel").setMethodCallHandler { call, result -> calls.add(call); result.success(null) }
    }

    /** Listens on the event channel [channel] and lists its events. */
    fun events(channel: String) = mutableListOf<Any?>().also { events ->
        engine.dartEnd.setMessageHandler("xyz.re.player.ex/$channel") { message, _ -> events.add(StandardMethodCodec.INSTANCE.decodeEnvelope(message!!)) }
        // Each event arrives as a success envelope, and decodeEnvelope yields its value. The
        // handler is set before "listen" is sent, because listen starts the stream on the platform
        // side and no event is missed.
        call(channel, "listen")
    }

    /**
     * Runs the main-looper tasks that are already due; delayed work needs idleMainLooper with a
     * duration.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

/** A provider registered under a test's authority: answers queries with the rows the test made, and records what it was asked. */
class RowsProvider : ContentProvider() {
    /**
     * Every query returns all of these rows, whatever uri, selection or arguments were asked.
     */
    val rows = mutableListOf<Map<String, Any?>>()
    val inserted = mutableListOf<ContentValues>()
    val deleted = mutableListOf<Uri>()
    val callResults = HashMap<String, Bundle>()
    val files = HashMap<Uri, File>()
    /**
     * The selection, arguments and Bundle of the latest query, kept for tests to check.
     */
    var selection: String? = null
    var selectionArgs: List<String>? = null
    var queryArgs: Bundle? = null

    override fun onCreate() = true

    /**
     * Records the Bundle, then the base class falls through to the five-argument query below, so
     * both paths return the same rows.
     */
    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?) =
        super.query(uri, projection, queryArgs, cancellationSignal).also { this.queryArgs = queryArgs }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): MatrixCursor {
        this.selection = selection
        this.selectionArgs = selectionArgs?.toList()
        // Without a projection, the columns are the first row's keys; with no rows as well,
        // first() throws NoSuchElementException.
        val columns = projection ?: rows.first().keys.toTypedArray()
        // Keys missing from a row become null cells, so rows need not share every column.
        return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row[it] }) } }
    }

    /**
     * The new id is the insert count: the first insert gives id 1, the second id 2.
     */
    override fun insert(uri: Uri, values: ContentValues?) = ContentUris.withAppendedId(uri, inserted.size + 1L).also { inserted.add(values!!) }

    /**
     * Each uri is backed by one temp file made on its first open, so a write and a later read see
     * the same bytes.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        object : ParcelFileDescriptor(open(files.getOrPut(uri) { File.createTempFile("row", null) }, parseMode(mode))) {
            // The JVM lacks the descriptor ownership calls of the real detachFd; this hands over the number alone.
            override fun detachFd() = fd
        }

    /**
     * Returns the Bundle the test stored under that method name, or null if there is none.
     */
    override fun call(method: String, arg: String?, extras: Bundle?) = callResults[method]
    /**
     * Always reports one row deleted and records the uri.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 1.also { deleted.add(uri) }
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null

    companion object {
        /**
         * Robolectric creates the provider and registers it under the given authority for the
         * application's content resolver.
         */
        fun register(authority: String): RowsProvider = Robolectric.buildContentProvider(RowsProvider::class.java).create(authority).get()
    }
}
