/*
 * The work runs as one coroutine on activity.scope. The file is copied and hashed on IO,
 * uploadPaths records it, and the page is told about it; then a native handle is opened and
 * swapped into the activity, and readiness is reported. Failures end in a toast.
 */
package unnamed

import android.net.Uri
import android.util.Log
import com.priravia.MainActivity
import com.priravia.engine.measure.MeasurementEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Receives the STEP file picked through filePickLauncher: reads and hashes it on IO, hands the
 * upload copy to the page (window.onFileOpened) and opens it in the measurement engine. A null Uri
 * means the picker was cancelled.
 */
class PickResultCallback(private val activity: MainActivity) : ResultCallback<Uri?> {
    override fun onActivityResult(result: Uri?) {
        val uri = result ?: return
        activity.scope.launch {
            try {
                // The task is cast to a suspend block so withContext can run it on IO; the result
                // is cast to UploadedFile, and null means the file could not be read.
                @Suppress("UNCHECKED_CAST")
                val upload = withContext(
                    Dispatchers.IO,
                    StepFileUploadTask(activity, uri, null, 1) as suspend CoroutineScope.() -> Any?,
                ) as UploadedFile?
                if (upload == null) {
                    activity.showToast("无法读取所选文件")
                    return@launch
                }
                // The page fetches the model from /upload/, and onModelOpened finds the path by hash.
                activity.uploadPaths[upload.hash] = upload.stepFile.absolutePath
                // A hash missing from sha256ByHash sends JSON null; cacheUrl is null unless the
                // parsed-model JSON already exists.
                val opened = JSONObject()
                    .put("name", upload.name)
                    .put("hash", upload.hash)
                    .put("sha256", activity.sha256ByHash[upload.hash] ?: JSONObject.NULL)
                    .put("size", upload.stepFile.length())
                    .put("url", "https://appassets.androidplatform.net/upload/" + upload.stepFile.name)
                    .put("cacheUrl", if (upload.cacheJson.exists()) "https://appassets.androidplatform.net/cache/" + upload.hash + ".json" else JSONObject.NULL)
                // The page hears about the file before the native open starts, so the two reports
                // can arrive apart.
                Strings.evaluateJs("window.onFileOpened(", opened, ");", activity.webView, null)
                // Without the native library nothing can be opened, and 0 reports not ready.
                val handle = if (MeasurementEngine.loaded) {
                    // PendingWorkTask runs on IO, and its result is cast to Long; 0 means the open
                    // failed and yields ready false.
                    withContext(Dispatchers.IO, PendingWorkTask(1, 0, upload.stepFile)) as Long
                } else 0L
                activity.swapMeasureHandle(handle)
                Log.d("STEPVIEW", "picked model handle opened: ${upload.name} $handle")
                Strings.evaluateJs(
                    "window.onMeasureReady(",
                    JSONObject().put("ready", handle != 0L).put("available", MeasurementEngine.loaded),
                    ");", activity.webView, null,
                )
            } catch (e: FileTooLargeException) {
                // This catch comes before Throwable, so an oversized file gets the size-limit
                // message instead of the generic one.
                activity.showToast(activity.sizeLimitMessage)
            } catch (t: Throwable) {
                Log.w("STEPVIEW", "open file failed: ${t.javaClass.simpleName} ${t.message}")
                activity.showToast("打开文件失败：" + (t.message ?: t.javaClass.simpleName))
            }
        }
    }
}
