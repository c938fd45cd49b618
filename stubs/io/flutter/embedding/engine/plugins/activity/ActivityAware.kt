// Stand-in for Flutter's Android embedding (no registry serves it): own code, only what this project uses.
package io.flutter.embedding.engine.plugins.activity

/** A plugin that the host activity attaches to itself. */
interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}
