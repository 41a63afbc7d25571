/*
 * BackDispatcher fills and clears handlers and closeables; handleOnBackPressed itself reads only
 * the WebView history and finishes the activity when there is none.
 */
package unnamed

import com.priravia.MainActivity

/**
 * System back: the page goes back while it has history; otherwise the activity finishes.
 */
class BackPressHandler(val activity: MainActivity) {
    val handlers = ArrayList<BackHandlerEntry>()
    val closeables = ArrayList<AutoCloseable>()

    fun handleOnBackPressed() {
        val webView = activity.webView
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            activity.finish()
        }
    }
}
