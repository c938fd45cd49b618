package app.device.system

/********************************* Data object *********************************/
data class MediaStoreAudio(
    val contentUri: String,
    val size: Long,
    val displayName: String,
    val relativePath: String,
    val volumeName: String,
    val realPath: String,
    val modifiedTime: Long,
    val duration: Long,
    val author: String?,
    val album: String?,
    val artist: String?,
    val albumArtist: String?,
    val title: String?
)
