package unnamed

import java.io.File

/**
 * A picked file after reading: display name, SHA-1 hex key, where its parsed mesh would be cached
 * and the temporary upload copy the page and the engine open.
 */
data class UploadedFile(
    val name: String,
    val hash: String,
    val cacheJson: File,
    val stepFile: File,
)
