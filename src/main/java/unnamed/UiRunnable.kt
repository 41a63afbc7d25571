/*
 * Runnable posted with a kind; only kind 2 does anything when run.
 */
package unnamed

import com.priravia.MainActivity
import org.json.JSONObject

/**
 * Page update posted to the main thread. Kind 2 passes an import progress payload
 * ({name, progress, stage, detail}) to window.onImportProgress.
 */
class UiRunnable(
    private val kind: Int,
    private val activity: MainActivity,
    private val payload: JSONObject,
) : Runnable {
    override fun run() {
        if (kind == 2) {
            // The && guard skips the call, rather than raising a page error, while the page lacks
            // the handler.
            Strings.evaluateJs("window.onImportProgress&&window.onImportProgress(", payload, ");", activity.webView, null)
        }
    }
}
