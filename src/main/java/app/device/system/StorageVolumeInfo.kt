package app.device.system

/**
 * One mounted storage volume for Dart; a map, so that the standard codec writes it as it is.
 */
class StorageVolumeInfo : HashMap<String, Any?>() {
    companion object {
        /**
         * All six keys are always put, so Dart sees the same shape for every volume.
         */
        fun create(
            path: String,
            description: String,
            isEmulated: Boolean,
            isPrimary: Boolean,
            isRemovable: Boolean,
            state: String,
        ) = StorageVolumeInfo().apply {
            put("path", path)
            put("description", description)
            put("isEmulated", isEmulated)
            put("isPrimary", isPrimary)
            put("isRemovable", isRemovable)
            put("state", state)
        }
    }
}
