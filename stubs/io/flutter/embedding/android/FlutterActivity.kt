// Stand-in for Flutter's Android embedding (no registry serves it): own code, only what this project uses.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/**
 * Hosts one engine: gets it in onCreate, attaches the ActivityAware plugins, hands results and new
 * intents to their listeners, and shows a view with [FLUTTER_VIEW_ID] in place of Flutter's.
 */
open class FlutterActivity : Activity() {
    var engine: FlutterEngine? = null
        private set
    private var binding: ActivityPluginBinding? = null

    /**
     * This is always empty here; Flutter's activity builds these from its launching intent.
     */
    protected val flutterShellArgs: FlutterShellArgs
        get() = FlutterShellArgs(arrayOf())

    open fun provideFlutterEngine(context: Context): FlutterEngine? = null

    open fun shouldRestoreAndSaveState(): Boolean = false

    open fun shouldDestroyEngineWithHost(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = provideFlutterEngine(this)
            ?: FlutterEngine(this, flutterShellArgs.toArray(), true, shouldRestoreAndSaveState())
        this.engine = engine
        binding = ActivityPluginBinding(this).also { engine.attachToActivity(it) }
        setContentView(View(this).apply { id = FLUTTER_VIEW_ID })
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        binding?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        binding?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        binding?.onNewIntent(intent)
    }

    override fun onDestroy() {
        engine?.let {
            it.detachFromActivity()
            if (shouldDestroyEngineWithHost()) it.destroy()
        }
        binding = null
        super.onDestroy()
    }

    companion object {
        @JvmField
        val FLUTTER_VIEW_ID = View.generateViewId()
    }
}
