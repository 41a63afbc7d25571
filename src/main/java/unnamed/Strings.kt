/*
 * Concatenation helpers; evaluateJs runs the joined script in the given WebView with the optional
 * callback.
 */
package unnamed

import android.webkit.ValueCallback
import android.webkit.WebView

object Strings {
    /** Calls a page function: prefix + payload + suffix, e.g. "window.onX(" + json + ");". */
    @JvmStatic
    fun evaluateJs(prefix: String, payload: Any?, suffix: String, webView: WebView, callback: ValueCallback<String>?) {
        webView.evaluateJavascript(prefix + payload + suffix, callback)
    }

    @JvmStatic
    fun appendAll(builder: StringBuilder, vararg parts: String?): StringBuilder {
        // A null part is appended as the text "null".
        for (part in parts) {
            builder.append(part)
        }
        return builder
    }

    /**
     * Code 404 with "HTTP " and " failed" gives "HTTP 404 failed".
     */
    @JvmStatic
    fun joinStatus(code: Int, prefix: String, suffix: String): String = prefix + code + suffix
}
