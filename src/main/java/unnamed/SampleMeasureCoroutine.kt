/*
 * Copies a bundled sample STEP model from assets into the cache directory, records its SHA-256 hex
 * digest, name and byte size on the activity, then opens it with the measurement engine and
 * reports readiness to the web view. Any exception skips the remaining steps and is only logged.
 */
package unnamed

import android.util.Log
import com.priravia.MainActivity
import com.priravia.engine.measure.MeasurementEngine
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/** Opens the sample STEP file for measuring and tells the web view whether measuring is ready. */
internal suspend fun MainActivity.sampleMeasure() {
    try {
        val names = listOf("creative-vase.step", "rounded-cube.step")
        // Takes the first asset that opens; if neither does, the fallback name makes the copy
        // below throw into the catch.
        val name = names.firstOrNull {
            try { assets.open(it).close(); true } catch (e: Throwable) { false }
        } ?: "rounded-cube.step"
        val sampleFile = File(cacheDir, "sample-$name")
        assets.open(name).use { input -> sampleFile.outputStream().use { input.copyTo(it) } }
        val md = MessageDigest.getInstance("SHA-256")
        sampleFile.inputStream().use { fis ->
            val buf = ByteArray(8192); var n: Int
            // read returns -1 at end of stream, and each pass hashes only the n bytes actually
            // read.
            while (fis.read(buf).also { n = it } >= 0) md.update(buf, 0, n)
        }
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64 characters.
        modelSha256 = md.digest().joinToString("") { "%02x".format(it) }
        modelName = name
        modelBytes = sampleFile.length()

        // The new measure handle is stored first; the old one is closed only after that.
        val previousHandle = measureHandle
        measureHandle = MeasurementEngine.openAsync(sampleFile.absolutePath)
        if (previousHandle != 0L) MeasurementEngine.closeAsync(previousHandle)

        Log.d("STEPVIEW", "sample measure handle opened: $name $measureHandle")
        // ready is true only for a nonzero handle.
        webView.evaluateJavascript(
            "window.onMeasureReady(" + JSONObject()
                .put("ready", measureHandle != 0L)
                .put("available", MeasurementEngine.loaded).toString() + ");", null
        )
    } catch (e: Exception) {
        Log.d("STEPVIEW", "sample measure open failed: ${e.message}")
    }
}
