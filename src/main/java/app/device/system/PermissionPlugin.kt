/*
 * Answers Dart's storage permission questions over a method channel. Checks use the application
 * context kept from the engine attach, while requests and rationale queries go through the stored
 * activity binding, so an activity must be attached first. Media permissions are chosen by SDK
 * level: READ_MEDIA_AUDIO and READ_MEDIA_VIDEO from Tiramisu on, READ_EXTERNAL_STORAGE alone above
 * Q, and read plus write external storage at Q or below. Each request registers a one-shot
 * listener that holds the pending result, answers it when its request code comes back and then
 * removes itself.
 */
package app.device.system

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class PermissionPlugin: FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /*
     * Flutter
     */
    private lateinit var channel: MethodChannel
    private lateinit var activityBinding: ActivityPluginBinding
    /**
     * Application context from the engine binding, used for the permission checks that need no
     * activity.
     */
    lateinit var context: Context

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "xyz.re.player.ex/PermissionChannel")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "checkMediaPermission" -> {
                // True only if every permission of the current SDK tier is granted; for example,
                // on API 30, which is above Q but below Tiramisu, only READ_EXTERNAL_STORAGE is
                // checked.
                result.success(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        ContextCompat.checkSelfPermission(context,android.Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(context,android.Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
                    else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
                        ContextCompat.checkSelfPermission(context,android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    else
                        ContextCompat.checkSelfPermission(context,android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(context,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                )
            }
            "requestMediaPermission" -> {
                // Captures this call's result; the answer arrives later through the activity's
                // permission callback, not from this method.
                val listener = object: PluginRegistry.RequestPermissionsResultListener {
                    override fun onRequestPermissionsResult(
                        requestCode: Int,
                        permissions: Array<String>,
                        grantResults: IntArray
                    ): Boolean {
                        // Other request codes belong to other requests and are passed on by
                        // returning false.
                        if (requestCode == 1359) {
                            // Counts as granted only if there was at least one result and none was
                            // denied: [GRANTED, DENIED] gives false, and an empty array also gives
                            // false.
                            result.success(grantResults.isNotEmpty() && !grantResults.contains(
                                PackageManager.PERMISSION_DENIED
                            ))
                            // Removed after answering so that a later request cannot reuse a
                            // result that has already been answered.
                            activityBinding.removeRequestPermissionsResultListener(this)
                            return true
                        }
                        return false
                    }
                }
                activityBinding.addRequestPermissionsResultListener(listener)
                try {
                    activityBinding.activity.requestPermissions(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(
                            android.Manifest.permission.READ_MEDIA_AUDIO,
                            android.Manifest.permission.READ_MEDIA_VIDEO,
                        ) else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        else arrayOf(
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ),
                        1359
                    )
                } catch (e: Exception) {
                    // If the request cannot be started, the call answers false at once and drops
                    // the listener, since no callback will come for it.
                    result.success(false)
                    activityBinding.removeRequestPermissionsResultListener(listener)
                }
            }
            "shouldShowRequestMediaPermissionRationale" -> {
                // Both permissions must call for a rationale to give true; one alone gives false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    result.success(
                        activityBinding.activity.shouldShowRequestPermissionRationale(android.Manifest.permission.READ_MEDIA_AUDIO)
                                && activityBinding.activity.shouldShowRequestPermissionRationale(android.Manifest.permission.READ_MEDIA_VIDEO)
                    )
                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    result.success(
                        activityBinding.activity.shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    )
                } else {
                    result.success(
                        activityBinding.activity.shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                                && activityBinding.activity.shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    )
                }
            }
            "checkManualExternalStorage" -> {
                // From R onward the all-files access grant is asked of the system; earlier
                // versions report the plain read grant instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    result.success(Environment.isExternalStorageManager())
                } else {
                    result.success(
                        ContextCompat.checkSelfPermission(context,android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    )
                }
            }
            "requestManualExternalStorage" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Opens the system settings screen for all-files access, where the user
                    // decides in settings rather than in a dialog.
                    val intent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                    val listener = object: PluginRegistry.ActivityResultListener {
                        override fun onActivityResult(
                            requestCode: Int,
                            resultCode: Int,
                            data: Intent?
                        ): Boolean {
                            // The result is null whatever the user chose, because resultCode and
                            // data are ignored; Dart must call checkManualExternalStorage again to
                            // learn the outcome.
                            if (requestCode == 1360){
                                result.success(null);
                                activityBinding.removeActivityResultListener(this)
                                return true;
                            }
                            return false;
                        }
                    };
                    activityBinding.addActivityResultListener(listener)
                    try {
                        activityBinding.activity.startActivityForResult(intent, 1360)
                    } catch (e: ActivityNotFoundException) {
                        // When no activity can handle the settings intent, the exception text
                        // becomes the error code and the listener is dropped.
                        result.error(e.toString(), null, null)
                        activityBinding.removeActivityResultListener(listener)
                    }
                } else {
                    // Below R there is no such settings screen, so the call completes with null
                    // without showing anything.
                    result.success(null)
                }
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Stores the new activity's binding after a configuration change so that later requests target
     * the recreated activity.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
    }

    override fun onDetachedFromActivity() {}

    /**
     * Nothing is released here; the binding field keeps its last value until a new activity
     * attaches.
     */
    override fun onDetachedFromActivityForConfigChanges() {}

}
