/*
 * Bridges a Flutter app to Android system features over one MethodChannel: reading the launching
 * intent, window brightness, keep-screen-on, cutout and orientation, device traits, storage paths
 * and volumes, and the document picker and creator. The engine binding supplies the application
 * context and the activity binding supplies the activity. Calls arriving before
 * onAttachedToActivity fail, because the lateinit activity fields are still unset. Document
 * requests finish later, through one-shot result listeners that answer the pending result and then
 * unregister themselves.
 */
package app.device.system

import android.app.Activity
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.Settings
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener

/**
 * Acts as the engine plugin, the channel handler and the activity-aware component, so every
 * callback shares the fields below.
 */
class SystemPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    // MethodChannel（メソッド呼び出し用）
    private lateinit var channel: MethodChannel

    /**
     * Assigned in onAttachedToEngine and used only as the source of the application context.
     */
    private lateinit var binding: FlutterPlugin.FlutterPluginBinding

    /**
     * The document listeners reach this through their plugin reference so that they can unregister
     * themselves.
     */
    private lateinit var activityBinding: ActivityPluginBinding

    /**
     * Replaced on every attach or reattach and never cleared, so calls are served by the most
     * recently attached activity.
     */
    private lateinit var activity: Activity

    // -------------------------------------------------------------------------

    /**
     * ApplicationContextを取得
     */
    private fun getApplicationContext(): Context {
        // Throws UninitializedPropertyAccessException if it is called before onAttachedToEngine
        // has stored the binding.
        return binding.applicationContext
    }

    // -------------------------------------------------------------------------

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // MethodChannel
        channel = MethodChannel(binding.binaryMessenger, "xyz.re.player.ex/AndroidChannel")
        // Dart calls dispatch to onMethodCall from the moment the handler is set here.
        channel.setMethodCallHandler(this)

        this.binding = binding
    }

    // -------------------------------------------------------------------------

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Each branch answers the result exactly once, and any unknown method name gets
        // notImplemented.
        when (call.method) {
            "StartedIntentChannel.getStringExtra" -> {
                val name = call.arguments<String>()
                // The argument is the bare extra key rather than a map, and a missing extra yields
                // null.
                result.success(activity.intent.getStringExtra(name))
            }
            "StartedIntentChannel.scheme" -> {
                result.success(activity.intent.scheme)
            }
            "StartedIntentChannel.dataString" -> {
                result.success(activity.intent.dataString)
            }
            "StartedIntentChannel.action" -> {
                result.success(activity.intent.action)
            }
            "StartedIntentChannel.type" -> {
                result.success(activity.intent.type)
            }
            "StartedIntentChannel.package" -> {
                result.success(activity.intent.`package`)
            }
            "keepScreenOn" -> {
                // A missing or non-boolean keepOn throws here before the window is touched.
                val keepOn = call.argument<Boolean>("keepOn")!!
                val window = activity.window
                if (keepOn) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                result.success(null)
            }
            "getScreenBrightness" -> {
                // A negative value means the window has no override and follows the user's
                // preferred brightness.
                var brightness = activity.window.attributes.screenBrightness
                // ウィンドウで未設定の場合はシステム設定の明るさを使う
                if (brightness < 0) {
                    val contentResolver = getApplicationContext().contentResolver
                    try {
                        // The system setting is on a 0–255 scale, so 128 becomes 128/255 ≈ 0.502;
                        // if the setting is missing, the negative window value is returned
                        // unchanged.
                        brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS).toFloat() / 255
                    } catch (e: Settings.SettingNotFoundException) {}
                }
                result.success(brightness.toDouble())
            }
            "setScreenBrightness" -> {
                val brightness = call.argument<Double>("brightness")
                val attributes = activity.window.attributes
                // The value is written without clamping, so passing a negative number hands
                // control back to the system brightness.
                attributes.screenBrightness = brightness!!.toFloat()
                activity.window.attributes = attributes
                result.success(null)
            }
            "pushSystemHomeScreen" -> {
                val intent = Intent()
                intent.action = Intent.ACTION_MAIN
                intent.addCategory(Intent.CATEGORY_HOME)
                // Only leaves the app by showing the launcher, and the Flutter side receives null
                // once the launch has been requested.
                activity.startActivity(intent)
                result.success(null)
            }
            "restartTextInput" -> {
                val im = getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Restarts input on the Flutter view found by its fixed id, so the keyboard picks
                // up fresh editor state.
                im.restartInput(activity.findViewById(FlutterActivity.FLUTTER_VIEW_ID))
                result.success(null)
            }
            "androidVersion" -> {
                result.success(Build.VERSION.SDK_INT)
            }
            "isTelevision" -> {
                val uimode = getApplicationContext().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                // Compares the current UI mode type, so a device in television mode reports true.
                result.success(uimode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION)
            }
            "canTouchScreen" -> {
                result.success(getApplicationContext().packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
            }
            "Environment.getExternalStorageDirectory" -> {
                try {
                    // Any exception from this deprecated call becomes a null reply rather than a
                    // channel error.
                    result.success(Environment.getExternalStorageDirectory()?.path)
                } catch (e: Exception) {
                    result.success(null)
                }
            }
            "Environment.isExternalStorageManager" -> {
                // All-files access only exists from API 30, so older devices always report false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    result.success(Environment.isExternalStorageManager())
                } else {
                    result.success(false)
                }
            }
            "setDisplayCutoutMode" -> {
                // Dart integers may arrive as Int or Long, so the value is read as Number and
                // narrowed to Int.
                val mode = call.arguments<Number>()!!.toInt()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val lp = activity.window.attributes
                    // Reassigning the attributes makes the window apply the mode. Below API 28 the
                    // argument is still read, so a non-number still throws, but nothing else happens.
                    lp.layoutInDisplayCutoutMode = mode
                    activity.window.attributes = lp
                }
                result.success(null)
            }
            "setRequestedOrientation" -> {
                val orientation = call.arguments<Number>()!!.toInt()
                // The integer is applied unchecked, so it must be one of the ActivityInfo
                // screen-orientation constants.
                activity.requestedOrientation = orientation
                result.success(null)
            }
            "getRequestedOrientation" -> {
                result.success(activity.requestedOrientation)
            }
            "picturesDirPath" -> {
                // Returns the shared Pictures path without checking whether it exists or is
                // accessible.
                result.success(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).path)
            }
            "getStorageVolumes" -> {
                val volumes = arrayListOf<StorageVolumeInfo>()

                // API 30 and above expose each volume's root directory, so mounted volumes with a
                // directory are listed directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val storageManager = getApplicationContext().getSystemService(Context.STORAGE_SERVICE) as StorageManager
                    for (volume in storageManager.storageVolumes) {
                        if ((volume.state == Environment.MEDIA_MOUNTED) && (volume.directory != null)) {
                            volumes.add(
                                StorageVolumeInfo.create(volume.directory!!.path,
                                volume.getDescription(getApplicationContext()),
                                volume.isEmulated,
                                volume.isPrimary,
                                volume.isRemovable,
                                volume.state)
                            )
                        }
                    }
                    result.success(volumes)
                }
                else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    // API 23 and below report a single fixed entry for the primary external
                    // storage, which is always marked mounted.
                    volumes.add(StorageVolumeInfo.create(Environment.getExternalStorageDirectory().path, "External", false, true, false, Environment.MEDIA_MOUNTED))
                    result.success(volumes)
                }
                else {
                    val storageManager = getApplicationContext().getSystemService(Context.STORAGE_SERVICE) as StorageManager
                    // On APIs 24–29 volume roots are not exposed, so each app media directory is
                    // used to find the volume it belongs to.
                    for (file in getApplicationContext().externalMediaDirs) {
                        val volume = storageManager.getStorageVolume(file)
                        if ((volume != null) && (volume.state == Environment.MEDIA_MOUNTED)) {
                            // 同じボリュームに属する最上位のディレクトリまで遡る
                            var top = file
                            while (true) {
                                // The walk climbs while the parent still maps to the same volume,
                                // so /storage/emulated/0/Android/media/pkg stops at
                                // /storage/emulated/0; a null parent also ends it.
                                if (storageManager.getStorageVolume(top.parentFile ?: break) != volume) {
                                    break
                                }
                                top = top.parentFile
                            }
                            // Volumes are added once per media directory, so two directories on
                            // one volume would add two entries.
                            volumes.add(StorageVolumeInfo.create(top.path, volume.getDescription(getApplicationContext()), volume.isEmulated, volume.isPrimary, volume.isRemovable, volume.state))
                        }
                    }
                    result.success(volumes)
                }
            }
            "openDocument" -> {
                val mimeTypes = call.argument<List<String>?>("mimeTypes")
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                // The type stays as the wildcard, and the optional EXTRA_MIME_TYPES list narrows
                // which files can be picked.
                intent.type = "*/*"
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                if (mimeTypes != null) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
                }
                val listener = OpenDocumentListener(result, this)
                // The listener is registered before the launch so the result cannot arrive
                // unheard, and it is removed again if no activity can handle the intent.
                activityBinding.addActivityResultListener(listener)
                try {
                    // The request code must match the one checked in OpenDocumentListener, or the
                    // reply is never sent.
                    activity.startActivityForResult(intent, 7889423)
                } catch (e: ActivityNotFoundException) {
                    result.error(e.toString(), null, null)
                    activityBinding.removeActivityResultListener(listener)
                }
            }
            "createDocument" -> {
                val mimeType = call.argument<String>("mimeType")
                val filename = call.argument<String>("filename")
                val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                // mimeType is required, and a missing value throws before any listener is
                // registered.
                intent.type = mimeType!!
                intent.putExtra(Intent.EXTRA_TITLE, filename)
                val listener = CreateDocumentListener(result, this)
                activityBinding.addActivityResultListener(listener)
                try {
                    // Pairs with the request code checked in CreateDocumentListener.
                    activity.startActivityForResult(intent, 7889424)
                } catch (e: ActivityNotFoundException) {
                    result.error(e.toString(), null, null)
                    activityBinding.removeActivityResultListener(listener)
                }
            }
            "showOverlayPermissionSettingScreen" -> {
                val intent = Intent()
                intent.action = Settings.ACTION_MANAGE_OVERLAY_PERMISSION
                // The package URI opens the overlay permission screen for this app specifically
                // rather than for the general list.
                intent.data = Uri.parse("package:" + getApplicationContext().packageName)
                activity.startActivity(intent)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Holds the pending result until the picker returns, then answers it once.
     */
    private class OpenDocumentListener(private val result: MethodChannel.Result, private val plugin: SystemPlugin): ActivityResultListener {

        override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
            // Returning false leaves results for other request codes to the other registered
            // listeners.
            if (requestCode != 7889423) {
                return false
            }
            // Sends the picked URI as a string, or null when the returned intent carries no data;
            // resultCode is not consulted here.
            result.success(intent?.data?.toString())
            // Unregisters itself so that a later result with the same code cannot answer the
            // already-completed result again.
            plugin.activityBinding.removeActivityResultListener(this)
            return true
        }
    }

    private class CreateDocumentListener(private val result: MethodChannel.Result, private val plugin: SystemPlugin): ActivityResultListener {

        override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
            if (requestCode != 7889424) {
                return false
            }
            // Only RESULT_OK yields the created document's URI, and a cancelled or failed request
            // replies null.
            result.success(if (resultCode == Activity.RESULT_OK) intent?.data?.toString() else null)
            plugin.activityBinding.removeActivityResultListener(this)
            return true
        }
    }

    // -------------------------------------------------------------------------

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // First attach and reattach share one path, which refreshes both activity fields.
        onReattachedToActivityForConfigChanges(binding)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityBinding = binding
        activity = binding.activity
    }

    /**
     * Nothing is released here, so the old activity and binding stay assigned until the next
     * attach.
     */
    override fun onDetachedFromActivity() {
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Stops dispatch to this plugin; the stored bindings are left in place.
        channel.setMethodCallHandler(null)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // Treated like a full detach, which currently does nothing, since reattach overwrites the
        // fields.
        onDetachedFromActivity()
    }
}
