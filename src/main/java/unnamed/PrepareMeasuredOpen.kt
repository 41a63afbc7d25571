/*
 * Extension on the engine's companion that the recovery open calls inside its IO block. It returns
 * an absolute file path or throws FileNotFoundException, which that caller reports as
 * NATIVE_PROBE_EXCEPTION.
 */
package unnamed

import android.util.Log
import com.priravia.MainActivity
import com.priravia.engine.measure.MeasurementEngine
import java.io.File
import java.io.FileNotFoundException

private const val APP_ASSETS_ORIGIN = "https://appassets.androidplatform.net"

/**
 * Maps the model URL the page restores (sourceUrl, under https://appassets.androidplatform.net) to
 * a local STEP file the native engine can open. /upload/<file> is the upload copy in cacheDir,
 * /assets/<name> a bundled sample (copied to cacheDir/sample-<name>, as sampleMeasure does) and
 * /cache/<hash>.json a parsed mesh whose STEP source is known only while hash is in uploadPaths.
 * Runs on the IO dispatcher.
 */
fun MeasurementEngine.Companion.prepareMeasuredOpen(activity: MainActivity, sourceUrl: String, fileName: String, contentHash: String): String {
    Log.d("STEPVIEW", "renderer measure source: $sourceUrl name=$fileName hash=$contentHash")
    // Example: the origin followed by /upload/x.step?v=2 becomes /upload/x.step; a URL with any
    // other origin keeps its full text and matches no branch.
    val path = sourceUrl.removePrefix(APP_ASSETS_ORIGIN).substringBefore('?')
    when {
        path.startsWith("/upload/") -> {
            val base = activity.cacheDir.canonicalFile
            val file = File(base, path.removePrefix("/upload/")).canonicalFile
            // Only a regular file directly inside cacheDir is returned; anything else falls
            // through to the final throw.
            if (file.parentFile == base && file.isFile) return file.absolutePath
        }
        path.startsWith("/assets/") -> {
            val name = path.removePrefix("/assets/")
            val sample = File(activity.cacheDir, "sample-" + name.substringAfterLast('/'))
            // Example: /assets/models/a.step opens asset models/a.step and writes it to
            // sample-a.step, replacing any earlier copy; a missing asset throws from assets.open.
            activity.assets.open(name).use { input -> sample.outputStream().use { input.copyTo(it) } }
            return sample.absolutePath
        }
        path.startsWith("/cache/") -> {
            val key = path.removePrefix("/cache/").removeSuffix(".json")
            val source = activity.uploadPaths[key]
            if (source != null && File(source).isFile) return source
        }
    }
    throw FileNotFoundException("Native source unavailable")
}
