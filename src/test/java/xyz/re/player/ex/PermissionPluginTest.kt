/*
 * Drives PermissionChannel on a Robolectric activity: the media permission check, the rationale
 * and the request, plus the all-files-access check and its settings screen. A request stays
 * pending until the activity receives a permissions result or an activity result. Each test
 * therefore keeps the reply and checks it only after feeding that result.
 */
package xyz.re.player.ex

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class PermissionPluginTest {
    private val dart = Dart()
    /**
     * The two permissions the plugin is expected to request together, in this order.
     */
    private val media = arrayOf(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO)
    private fun permission(method: String) = dart.call("PermissionChannel", method)

    @Test
    fun mediaPermissionsAreCheckedRequestedAndAllFilesAccessAsked() {
        assertEquals(false, permission("checkMediaPermission").value)
        assertEquals(false, permission("shouldShowRequestMediaPermissionRationale").value)
        val request = permission("requestMediaPermission")
        assertEquals(media.toList(), shadowOf(dart.activity).lastRequestedPermission.requestedPermissions.toList())
        // Granting at the application level is what makes the later check answer true. The result
        // call only settles the pending request.
        shadowOf(dart.activity.application).grantPermissions(*media)
        // Only this request code settles the request, and with both grants it answers true.
        dart.activity.onRequestPermissionsResult(1359, media, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertEquals(true, request.value)
        assertEquals(true, permission("checkMediaPermission").value)

        ShadowEnvironment.addExternalDir("sd")
        assertEquals(true, permission("checkManualExternalStorage").value)
        val manage = permission("requestManualExternalStorage")
        // Cancelling the all-files settings screen still answers, but with null rather than a
        // boolean.
        val settings = shadowOf(dart.activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, settings.action)
        shadowOf(dart.activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        assertTrue(manage.answered)
        assertNull(manage.value)
    }

    @Test
    fun aDenialOrACancelledRequestAnswersFalseAndOtherCodesAreLeftAlone() {
        val denied = permission("requestMediaPermission")
        // A result under any other code, here 1, is not taken, so the request stays open.
        dart.activity.onRequestPermissionsResult(1, media, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertEquals(false, denied.answered)
        // One denial among the grants is enough to answer false.
        dart.activity.onRequestPermissionsResult(1359, media, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertEquals(false, denied.value)
        val cancelled = permission("requestMediaPermission")
        // Empty arrays, as when the request is cancelled, also answer false.
        dart.activity.onRequestPermissionsResult(1359, arrayOf(), intArrayOf())
        assertEquals(false, cancelled.value)
    }
}
