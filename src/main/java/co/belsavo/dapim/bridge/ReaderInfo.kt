package co.belsavo.dapim.bridge

/**
 * preferFileUri steers createOpenIntent toward file Uris for shared-folder books.
 */
data class ReaderInfo(
    val packageName: String,
    val displayName: String,
    val isOnyxNative: Boolean,
    val preferFileUri: Boolean
)
