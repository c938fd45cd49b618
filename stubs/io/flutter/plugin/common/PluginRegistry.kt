// Stand-in for Flutter's Android embedding (no registry serves it): own code, only what this project uses.
package io.flutter.plugin.common

import android.content.Intent

/** The listener types that plugins add on their ActivityPluginBinding. */
interface PluginRegistry {
    /** Returns true when the result was this listener's to handle. */
    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }

    interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
    }

    interface NewIntentListener {
        fun onNewIntent(intent: Intent): Boolean
    }
}
