/*
 * Holds one media store entry's URI, size, name, paths, volume and modification time.
 */
package app.device.system

data class MediaStoreFile(
    val contentUri: String,
    val size: Long,
    val displayName: String,
    val relativePath: String,
    val volumeName: String,
    val realPath: String,
    val modifiedTime: Long,
)
