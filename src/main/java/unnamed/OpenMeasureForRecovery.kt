/*
 * Reopens a model in the native measurement engine for a page that restores a measure session,
 * then reports the outcome to that page. The source is located on IO, opened, and queried for
 * stats and properties, and the result becomes a JSON object with ready, available and, when not
 * ready, a reason. The activity's recoveryToken and measureHandle are shared state: a changed
 * token makes the result stale, and only usable geometry replaces measureHandle.
 */
package unnamed

import android.webkit.WebView
import com.priravia.MainActivity
import com.priravia.engine.measure.MeasurementEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun openMeasureForRecovery(rendererView: WebView, activity: MainActivity, token: String, sourceUrl: String, fileName: String, contentHash: String) {
    // Declared outside try so the catch can tell whether a handle was opened; it stays 0 until
    // openAsync returns.
    var handleValue = 0L
    val finalJson = try {
        val sourcePath = withContext(Dispatchers.IO) {
            // When no local source matches, prepareMeasuredOpen throws FileNotFoundException; the
            // catch then runs with handleValue still 0, so nothing is closed.
            MeasurementEngine.prepareMeasuredOpen(activity, sourceUrl, fileName, contentHash)
        }
        handleValue = MeasurementEngine.openAsync(sourcePath)
        // A zero handle means the open failed, so both queries are skipped and
        // empty objects stand in.
        val nativeStats = if (handleValue != 0L) {
            // JSONObject throws on text that is not a JSON object, which jumps to the catch, and
            // the catch closes the freshly opened handle.
            withContext(Dispatchers.IO) { JSONObject(MeasurementEngine.stats(handleValue)) }
        } else {
            JSONObject()
        }
        val nativeProperties = if (handleValue != 0L) {
            withContext(Dispatchers.IO) { JSONObject(MeasurementEngine.properties(handleValue)) }
        } else {
            JSONObject()
        }
        // NaN makes a missing area fail the isFinite check below.
        val nativeArea = nativeProperties.optDouble("area", Double.NaN)
        val nativeSuccess = handleValue != 0L && !nativeStats.has("error") && !nativeProperties.has("error")
        // Geometry counts only with at least one part, some faces or edges, and a
        // finite, non-negative area.
        val nativeGeometry = nativeSuccess &&
            nativeStats.optInt("partCount", 0) > 0 &&
            (nativeStats.optInt("faceCount", 0) > 0 || nativeStats.optInt("edgeCount", 0) > 0) &&
            nativeProperties.has("area") &&
            nativeArea.isFinite() &&
            nativeArea >= 0.0
        // A newer measure request replaced this one while the native queries were running
        if (activity.recoveryToken != token) {
            // A stale result closes only its own handle and leaves measureHandle alone, so
            // whatever the newer request stored stays open.
            if (handleValue != 0L) {
                MeasurementEngine.closeAsync(handleValue)
            }
            // The token check comes first, so STALE_RECOVERY wins even when the geometry was
            // usable.
            JSONObject().put("ready", false).put("available", MeasurementEngine.loaded).put("reason", "STALE_RECOVERY").put("nativeStats", nativeStats).put("nativeProperties", nativeProperties)
        } else if (nativeGeometry) {
            // Keep the new handle open and release the one it replaces
            val previousHandle = activity.measureHandle
            activity.measureHandle = handleValue
            // The handle just stored is never closed, even if the engine returned the
            // same value again.
            if (previousHandle != 0L && previousHandle != handleValue) {
                MeasurementEngine.closeAsync(previousHandle)
            }
            JSONObject().put("ready", true).put("available", MeasurementEngine.loaded).put("nativeStats", nativeStats).put("nativeProperties", nativeProperties)
        } else {
            // A handle that opened but gave no usable geometry is closed here and never reaches
            // measureHandle.
            if (handleValue != 0L) {
                MeasurementEngine.closeAsync(handleValue)
            }
            // Example: partCount 0 with area 12.5 gives NATIVE_TOPOLOGY_QUERY_FAILED, and so does
            // a stats error with sound properties; an area of -1 or a properties error gives
            // NATIVE_GEOMETRY_QUERY_FAILED.
            val reason = when {
                handleValue == 0L -> "OPEN_FAILED"
                // Properties are sound here, so the failure lies in the part, face or
                // edge counts from the stats query.
                !nativeProperties.has("error") && nativeProperties.has("area") && nativeArea.isFinite() && !(nativeArea < 0.0) -> "NATIVE_TOPOLOGY_QUERY_FAILED"
                else -> "NATIVE_GEOMETRY_QUERY_FAILED"
            }
            JSONObject().put("ready", false).put("available", MeasurementEngine.loaded).put("reason", reason).put("nativeStats", nativeStats).put("nativeProperties", nativeProperties)
        }
    } catch (t: Throwable) {
        // A handle opened before the failure is released.
        if (handleValue != 0L && handleValue != activity.measureHandle) {
            // The catch closes synchronously, while other branches use closeAsync; a handle
            // already stored in measureHandle is kept open.
            MeasurementEngine.close(handleValue)
        }
        // Any failure still yields a not-ready result, so the page always gets an
        // answer.
        JSONObject()
            .put("ready", false)
            .put("available", MeasurementEngine.loaded)
            .put("reason", "NATIVE_PROBE_EXCEPTION")
            .put("message", t.message ?: "Native source unavailable")
    }
    // The result reaches the page only while this view is still the activity's
    // WebView and no newer request has replaced token; otherwise it is
    // dropped.
    if (rendererView === activity.webView && activity.recoveryToken == token) {
        // The JSON text is passed as a quoted string literal, so the page
        // receives a string it must parse.
        val nativeResultJson = JSONObject.quote(finalJson.toString())
        // Quoting the token too keeps any character in it inside a JavaScript string literal.
        val quotedToken = JSONObject.quote(token)
        // The && guard skips the call when the page defines no onRendererMeasureReady; the null
        // callback discards the script's return value.
        rendererView.evaluateJavascript("window.onRendererMeasureReady&&window.onRendererMeasureReady($quotedToken,$nativeResultJson);", null)
    }
}
