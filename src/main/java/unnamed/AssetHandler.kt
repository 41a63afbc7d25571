package unnamed

import android.webkit.WebResourceResponse

/** Serves one path prefix of https://appassets.androidplatform.net; path has the prefix removed. */
interface AssetHandler {
    fun open(path: String): WebResourceResponse?
}
