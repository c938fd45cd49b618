// Stand-in for Flutter's Android embedding (no registry serves it): own code, only what this project uses.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry

/** The host activity and the listeners that plugins add for its results and new intents. */
class ActivityPluginBinding(val activity: Activity) {
    private val activityResultListeners = mutableListOf<PluginRegistry.ActivityResultListener>()
    private val permissionsResultListeners = mutableListOf<PluginRegistry.RequestPermissionsResultListener>()
    private val newIntentListeners = mutableListOf<PluginRegistry.NewIntentListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) { activityResultListeners.add(listener) }
    fun removeActivityResultListener(listener: PluginRegistry.ActivityResultListener) { activityResultListeners.remove(listener) }
    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) { permissionsResultListeners.add(listener) }
    fun removeRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) { permissionsResultListeners.remove(listener) }
    fun addOnNewIntentListener(listener: PluginRegistry.NewIntentListener) { newIntentListeners.add(listener) }
    fun removeOnNewIntentListener(listener: PluginRegistry.NewIntentListener) { newIntentListeners.remove(listener) }

    // Each goes through a copy, since a listener may remove itself while handling; the first that
    // handles the event ends the round.
    internal fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        activityResultListeners.toList().any { it.onActivityResult(requestCode, resultCode, data) }

    /**
     * Flutter's binding calls every listener even after one handles the event; these stop at the
     * first.
     */
    internal fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
        permissionsResultListeners.toList().any { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }

    internal fun onNewIntent(intent: Intent) = newIntentListeners.toList().any { it.onNewIntent(intent) }
}
