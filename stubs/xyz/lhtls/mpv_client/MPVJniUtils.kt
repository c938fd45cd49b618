// Stand-in for mpv's native surface handles (not served by any registry): keeps each surface under
// a handle in place of a JNI global reference.
package xyz.lhtls.mpv_client

import android.view.Surface

object MPVJniUtils {
    private var lastHandle = 0L
    private val surfaces = HashMap<Long, Surface>()

    /** The surfaces still held, by handle. */
    val handles: Map<Long, Surface> get() = surfaces

    fun newGlobalNativePtr(surface: Surface): Long = (++lastHandle).also { surfaces[it] = surface }

    fun deleteGlobalNativePtr(handle: Long) {
        surfaces.remove(handle)
    }
}
