/*
 * Hosts the Flutter UI and owns the engine it runs on, adding the app's native plugins by hand
 * when the engine is first built. provideFlutterEngine builds the engine once and keeps it in a
 * field. shouldDestroyEngineWithHost stops FlutterActivity from destroying the engine itself.
 * onDestroy clears the field and destroys the engine shortly afterwards.
 */
package xyz.re.player.ex

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import app.device.system.PipPlugin
import app.device.system.SystemPlugin
import app.device.system.MediaStorePlugin
import app.device.system.NewPlaylistItemPlugin
import app.device.system.PermissionPlugin
import app.device.system.DocumentTreePlugin
import app.device.system.DisplayPlugin
import app.device.system.HeadsetPlugReceiver
import app.device.system.ContentResolverPlugin

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

import startup.ActivityInitializer

class MainActivity : FlutterActivity() {
  private var flutterEngine: FlutterEngine? = null
  /**
   * Kept as a field so that the same instance registered with the engine receives the
   * picture-in-picture changes from onPictureInPictureModeChanged.
   */
  private val pictureInPictureHelper = PipPlugin()

  override fun provideFlutterEngine(context: Context): FlutterEngine {
    // Returns the engine this activity already built, so the plugins below are added only once.
    if (flutterEngine != null) return flutterEngine!!
    val flutterEngine = FlutterEngine(
      context,
      flutterShellArgs.toArray(), /* automaticallyRegisterPlugins= */
      true, shouldRestoreAndSaveState()
    )
    flutterEngine.plugins.add(SystemPlugin())
    flutterEngine.plugins.add(HeadsetPlugReceiver())
    flutterEngine.plugins.add(pictureInPictureHelper)
    flutterEngine.plugins.add(AudioManagerChannel())
    flutterEngine.plugins.add(MediaStorePlugin())
    flutterEngine.plugins.add(DisplayPlugin())
    flutterEngine.plugins.add(ContentResolverPlugin())
    flutterEngine.plugins.add(DocumentTreePlugin())
    flutterEngine.plugins.add(NewPlaylistItemPlugin())
    flutterEngine.plugins.add(MediaSessionChannel())
    flutterEngine.plugins.add(PermissionPlugin())
    this.flutterEngine = flutterEngine
    return flutterEngine
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Runs before super.onCreate, which is where FlutterActivity obtains its engine and so
    // registers these plugins.
    ActivityInitializer.init(this)
    super.onCreate(savedInstanceState)
  }

  override fun onDestroy() {
    super.onDestroy()
    // Copied to a local so the delayed task still holds the engine after the field is cleared.
    val flutterEngine = flutterEngine
    if (flutterEngine != null) {
      this.flutterEngine = null
      // Destroy the cached engine after a short delay.
      Handler(Looper.getMainLooper())
        .postDelayed({
          destroyEngine(flutterEngine)
        }, 300)
    }
  }

  override fun onPictureInPictureModeChanged(
    isInPictureInPictureMode: Boolean,
    newConfig: Configuration
  ) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    pictureInPictureHelper.notifyPipModeChanged(isInPictureInPictureMode)
  }

  override fun shouldDestroyEngineWithHost(): Boolean {
    return false
  }

  companion object {
    private fun destroyEngine(flutterEngine: FlutterEngine) {
      flutterEngine.destroy()
    }
  }
}
