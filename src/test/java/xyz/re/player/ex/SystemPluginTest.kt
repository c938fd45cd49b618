/*
 * Drives AndroidChannel against a Robolectric activity: reading the launch intent, window and
 * screen settings, device facts, storage volumes, document pickers and argument errors. Each test
 * builds its own Dart host, optionally with a launch intent, and calls methods by name through the
 * helper. Results from system screens are fed back through the activity shadow, and pending
 * replies are checked only after that. Window changes are observed by wrapping the window
 * callback.
 */
package xyz.re.player.ex

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.UserHandle
import android.os.storage.StorageManager
import android.provider.Settings
import android.view.Window
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class SystemPluginTest {
    private fun android(dart: Dart, method: String, arguments: Any? = null) = dart.call("AndroidChannel", method, arguments)

    @Test
    fun dartReadsTheLaunchingIntent() {
        // The launch intent carries a scheme, data, action, type, package and string extra, and
        // each is read back by its own StartedIntentChannel method.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("https://host/v.mp4"), "video/mp4")
            .setPackage("xyz.re.player.ex").putExtra("title", "T")
        val dart = Dart(intent)
        assertEquals("T", android(dart, "StartedIntentChannel.getStringExtra", "title").value)
        assertEquals(
            listOf("https", "https://host/v.mp4", Intent.ACTION_VIEW, "video/mp4", "xyz.re.player.ex"),
            listOf("scheme", "dataString", "action", "type", "package").map { android(dart, "StartedIntentChannel.$it").value },
        )
    }

    @Test
    fun screenKeepsOnAndSetsBrightnessCutoutAndOrientation() {
        val dart = Dart()
        android(dart, "keepScreenOn", mapOf("keepOn" to true))
        assertTrue(dart.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        android(dart, "setScreenBrightness", mapOf("brightness" to 0.5))
        // Brightness set to 0.5 is read back unchanged.
        assertEquals(0.5, android(dart, "getScreenBrightness").value)
        // The cutout mode must reach the window, which hands each applied change to its callback.
        val applied = mutableListOf<Int>()
        // Wraps the window callback so each attribute change is recorded and then forwarded to the
        // original callback. args is null for methods that take no arguments, hence the empty
        // array.
        val callback = dart.activity.window.callback
        dart.activity.window.callback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Window.Callback::class.java)) { _, method, args ->
            if (method.name == "onWindowAttributesChanged") applied += (args[0] as WindowManager.LayoutParams).layoutInDisplayCutoutMode
            method.invoke(callback, *(args ?: arrayOf()))
        } as Window.Callback
        android(dart, "setDisplayCutoutMode", 1)
        android(dart, "setDisplayCutoutMode", 2)
        // Each setDisplayCutoutMode call must apply its own change, so two calls give exactly [1,
        // 2].
        assertEquals(listOf(1, 2), applied)
        android(dart, "setRequestedOrientation", 0)
        // The requested orientation round-trips through the activity unchanged.
        assertEquals(0, android(dart, "getRequestedOrientation").value)
    }

    @Test
    fun deviceFacts() {
        val dart = Dart()
        // canTouchScreen follows the touchscreen feature flag set here.
        shadowOf(dart.activity.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
        assertEquals(35, android(dart, "androidVersion").value)
        assertEquals(false, android(dart, "isTelevision").value)
        assertEquals(true, android(dart, "canTouchScreen").value)
        // restartTextInput only has to answer; there is no value to check.
        assertTrue(android(dart, "restartTextInput").answered)
        android(dart, "pushSystemHomeScreen")
        // pushSystemHomeScreen starts an activity whose intent has the home category.
        assertTrue(shadowOf(dart.activity).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun storageReportsMountedVolumesAndDirectories() {
        val dart = Dart()
        val external = Environment.getExternalStorageDirectory()
        val storage = shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager::class.java))
        // Clears the default volumes so that only the two added here exist.
        storage.resetStorageVolumeList()
        storage.addStorageVolume(StorageVolumeBuilder("a", external, "SD", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsRemovable(true).build())
        // The unmounted USB volume is left out, so the list holds only the mounted SD entry, with
        // state "mounted" and its removable flag carried over.
        storage.addStorageVolume(StorageVolumeBuilder("b", File("/storage/b"), "USB", UserHandle.getUserHandleForUid(0), Environment.MEDIA_UNMOUNTED).build())
        assertEquals(
            listOf(mapOf("path" to external.path, "description" to "SD", "isEmulated" to false, "isPrimary" to true, "isRemovable" to true, "state" to "mounted")),
            android(dart, "getStorageVolumes").value,
        )
        assertEquals(external.path, android(dart, "Environment.getExternalStorageDirectory").value)
        ShadowEnvironment.addExternalDir("sd")
        // With an external dir added, isExternalStorageManager answers true.
        assertEquals(true, android(dart, "Environment.isExternalStorageManager").value)
        // Only the suffix is checked, since the root of the pictures directory depends on the
        // environment.
        assertTrue((android(dart, "picturesDirPath").value as String).endsWith("/Pictures"))
    }

    @Test
    fun documentsArePickedAndCreatedThroughTheSystemScreens() {
        val dart = Dart()
        val shadow = shadowOf(dart.activity)
        // openDocument stays pending until the picker's result arrives. The requested MIME types
        // go into EXTRA_MIME_TYPES, and the result's data URI becomes the answer.
        val open = android(dart, "openDocument", mapOf("mimeTypes" to listOf("video/*")))
        val picker = shadow.nextStartedActivityForResult.intent
        assertEquals(listOf("video/*"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        shadow.receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://d/1")))
        assertEquals("content://d/1", open.value)

        // createDocument passes the filename as EXTRA_TITLE and answers with the created
        // document's URI.
        val create = android(dart, "createDocument", mapOf("mimeType" to "image/png", "filename" to "a.png"))
        val creator = shadow.nextStartedActivityForResult.intent
        assertEquals("a.png", creator.getStringExtra(Intent.EXTRA_TITLE))
        shadow.receiveResult(creator, Activity.RESULT_OK, Intent().setData(Uri.parse("content://d/2")))
        assertEquals("content://d/2", create.value)

        android(dart, "showOverlayPermissionSettingScreen")
        val settings = shadow.nextStartedActivity
        // The overlay settings screen is opened with this package's own package: URI.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION to "package:xyz.re.player.ex", settings.action to settings.dataString)
    }

    @Test
    fun documentResultsKeepToTheirRequestAndCreateNeedsOk() {
        val dart = Dart()
        val shadow = shadowOf(dart.activity)
        val create = android(dart, "createDocument", mapOf("mimeType" to "image/png", "filename" to "a.png"))
        val creator = shadow.nextStartedActivityForResult.intent
        // A result for another request code is left alone.
        shadow.callOnActivityResult(7889423, Activity.RESULT_OK, Intent().setData(Uri.parse("content://d/1")))
        assertFalse(create.answered)
        // A cancelled create answers null even though the result intent carries a URI.
        shadow.receiveResult(creator, Activity.RESULT_CANCELED, Intent().setData(Uri.parse("content://d/2")))
        assertTrue(create.answered)
        assertNull(create.value)
    }

    @Test
    fun aMissingRequiredArgumentComesBackAsAnError() {
        val dart = Dart()
        // A missing keepOn comes back as an error whose text names NullPointerException.
        assertTrue(android(dart, "keepScreenOn", mapOf<String, Any>()).error!!.contains("NullPointerException"))
        // createDocument without a mimeType also answers with an error.
        assertTrue(android(dart, "createDocument", mapOf("filename" to "a")).error != null)
        // An unknown method name is answered as not implemented.
        assertTrue(android(dart, "noSuchMethod").notImplemented)
    }
}
