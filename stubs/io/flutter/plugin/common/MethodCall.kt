// Stand-in for Flutter's Android embedding (no registry serves it): own code, only what this project uses.
package io.flutter.plugin.common

@Suppress("UNCHECKED_CAST")
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    fun <T> arguments(): T = arguments as T

    /** The value under [key] of a map argument; null when there are no arguments. */
    fun <T> argument(key: String): T = (arguments as Map<*, *>?)?.get(key) as T
}
