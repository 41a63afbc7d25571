/*
 * open resolves the requested path against the folder that matches its kind. It returns either a
 * 404 response or a stream over the file, with a MIME type fixed per kind: raw bytes for uploads
 * and UTF-8 JSON for the cache.
 */
package unnamed

import android.webkit.WebResourceResponse
import com.priravia.MainActivity
import java.io.File
import java.io.FileInputStream

/**
 * Serves app files to the WebView. Kind 1 serves /upload/ from the upload copies in cacheDir,
 * kind 2 serves /cache/ from the parsed-model cache (stepCacheDir). A path that leaves the folder
 * or names no file is answered with 404.
 */
class LocalPathHandler(
    private val activity: MainActivity,
    private val kind: Int,
) : AssetHandler {
    override fun open(path: String): WebResourceResponse? {
        val dir = if (kind == 1) activity.cacheDir else activity.stepCacheDir()
        val mime = if (kind == 1) "application/octet-stream" else "application/json"
        val encoding = if (kind == 1) null else "utf-8"
        val base = dir.canonicalFile
        // canonicalFile resolves .. and symbolic links before the parent check below, so ../x ends
        // outside base and a/b ends in a subfolder, and both get the 404.
        val file = File(base, path).canonicalFile
        // Only files directly inside the folder; upload copies are the "upload-" files.
        if (file.parentFile != base || !file.isFile || (kind == 1 && !file.name.startsWith("upload-"))) {
            return WebResourceResponse(mime, null, 404, "Not Found", emptyMap(), null)
        }
        return WebResourceResponse(mime, encoding, FileInputStream(file))
    }
}
