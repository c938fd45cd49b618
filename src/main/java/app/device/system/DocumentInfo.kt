package app.device.system

/**
 * One document of a tree for Dart; a map, so that the standard codec writes it as it is.
 */
class DocumentInfo : HashMap<String, Any?>() {
    companion object {
        /**
         * All six keys are always put, nulls included, so Dart always sees every key. The size
         * stays a Long.
         */
        fun create(
            uri: String,
            displayName: String?,
            mimeType: String?,
            isDirectory: Boolean,
            isVirtual: Boolean,
            size: Long,
        ) = DocumentInfo().apply {
            put("uri", uri)
            put("displayName", displayName)
            put("mimeType", mimeType)
            put("isDirectory", isDirectory)
            put("isVirtual", isVirtual)
            put("size", size)
        }
    }
}
