/*
 * Drives MainActivity's JavaScript bridge under Robolectric and checks what reaches the page, the
 * shadows and the disk: file opening through a simulated document picker, model unit and metadata,
 * recent files, MediaStore saves, capabilities, feedback, AI queries, updates and links. Each test
 * starts its own activity with Harness.start and reads page callbacks through Harness.callbackJson
 * or the scripts kept by RecordingWebView. The picker path runs through pick, which fakes the
 * picker's result while PickedDocs answers the name and size query. The backend-facing tests drive
 * Harness.backend, whose hooks match BackendStub's. Harness.settle is called wherever a result is
 * expected after the bridge call that caused it.
 */
package com.priravia

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Picked documents: a name and size as a document provider reports them (OpenableColumns). */
class PickedDocs : ContentProvider() {
    override fun onCreate() = true
    /**
     * Ignores the URI, projection, selection and sort order: every query gets one row with the
     * display name bracket.step and the current size, so the name in the progress callbacks reads
     * bracket.step whatever was picked.
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>("bracket.step", size)) }
    override fun getType(u: Uri): String? = null
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    /**
     * Shared by every PickedDocs instance and every test; pick sets it before delivering the
     * result so the provider reports the size under test, for example one byte over 100 MiB while
     * the stream holds only 10 bytes.
     */
    companion object { var size = 0L }
}

/** Opening files and the page's services, played through the bridge. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    /**
     * Its authority, picked, is the one pick registers PickedDocs under, so the resolver's query
     * on this URI reaches that provider.
     */
    private val uri = Uri.parse("content://picked/doc/7")

    /** Plays the picker: openFile starts ACTION_OPEN_DOCUMENT, answered with [data] or cancelled. */
    private fun pick(a: MainActivity, data: ByteArray?, size: Long = data?.size?.toLong() ?: 0) {
        Harness.bridge(a).openFile()
        Harness.settle(200)
        val started = shadowOf(a).nextStartedActivityForResult
        // Fails early if openFile started anything other than the document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        Robolectric.setupContentProvider(PickedDocs::class.java, "picked")
        PickedDocs.size = size
        // Registered before receiveResult so the bytes are in place when the activity reads the
        // picked URI.
        if (data != null) shadowOf(a.contentResolver).registerInputStream(uri, data.inputStream())
        // The result intent carries the URI even when cancelled, so the cancel test shows that the
        // result code alone must stop the import.
        shadowOf(a).receiveResult(started.intent, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Formatter treats a negative Byte as unsigned by adding 256, so -1 prints as ff and every
     * byte gives exactly two lowercase hex digits, the form the bridge is expected to report.
     */
    private fun hex(alg: String, b: ByteArray) = MessageDigest.getInstance(alg).digest(b).joinToString("") { "%02x".format(it) }
    /**
     * Counts upload- files in the cache directory; the !! fails the test if the directory cannot
     * be listed.
     */
    private fun uploads(a: MainActivity) = a.cacheDir.listFiles { f -> f.name.startsWith("upload-") }!!.size

    @Test
    fun openFileReadsHashesServesAndRecordsModel() {
        val a = Harness.start()
        // The 600,000 bytes of padding push the file past the 256 KB marks at 262,144 and 524,288
        // but stay below 786,432 as long as the asset is under 186,432 bytes, which the exact
        // progress list below depends on.
        val step = a.assets.open("rounded-cube.step").readBytes() + ByteArray(600_000) { 32 }
        pick(a, step)
        val opened = Harness.callbackJson("onFileOpened")
        // Reading reports every 256 KB and at the end (0..35 %), then the write stage (38 %).
        val progress = RecordingWebView.scripts.filter { it.contains("onImportProgress(") }
            .map { JSONObject(it.substringAfter("onImportProgress(").substringBeforeLast(")")) }
        assertEquals(listOf(15, 30, 35, 38), progress.map { it.getInt("progress") })
        assertEquals("bracket.step", progress[0].getString("name"))
        val hash = hex("SHA-1", step)
        assertEquals(hash, opened.getString("hash"))
        assertEquals(hex("SHA-256", step), opened.getString("sha256"))
        assertEquals(step.size, opened.getInt("size"))
        val url = opened.getString("url")
        assertTrue(url, url.startsWith("https://appassets.androidplatform.net/upload/"))
        // The served upload URL must give back the very bytes that were picked, not only a file of
        // the same size.
        assertTrue(step.contentEquals(Harness.get(a, url)!!.data.readBytes()))
        assertTrue(Harness.callbackJson("onMeasureReady").getBoolean("ready"))
        // onModelOpened takes the SHA-1 reported by onFileOpened, and the meta checked next must
        // describe that same file by SHA-256, name and byte count.
        Harness.bridge(a).onModelOpened("bracket.step", hash)
        val meta = JSONObject(Harness.bridge(a).measureMeta())
        assertEquals(hex("SHA-256", step), meta.getString("sha256"))
        assertEquals("bracket.step", meta.getString("name"))
        assertEquals(step.size.toLong(), meta.getLong("bytes"))
        assertEquals(url, a.modelUrl)
    }

    @Test
    fun cancelledPickDoesNothingAndOversizedFileIsRefused() {
        val a = Harness.start()
        // A cancelled pick must produce neither callbacks nor a toast, even after settling.
        pick(a, null)
        Harness.settle(300)
        assertFalse(RecordingWebView.scripts.any { it.contains("onFileOpened") || it.contains("onImportProgress") })
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        // PickedDocs reports 100 × 1024 × 1024 + 1 = 104,857,601 bytes while only 10 bytes are
        // registered, so the refusal must come from the reported size; afterwards no upload- file
        // may be left in the cache.
        pick(a, ByteArray(10), 100L * 1024 * 1024 + 1)
        Harness.settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(a.sizeLimitMessage, ShadowToast.getTextOfLatestToast())
        assertFalse(RecordingWebView.scripts.any { it.contains("onFileOpened") })
        assertEquals(0, uploads(a))
    }

    @Test
    fun modelUnitAndMeta() {
        val b = Harness.bridge(Harness.start())
        b.setModelUnit("in", "detected")
        var meta = JSONObject(b.measureMeta())
        assertEquals("in" to "detected", meta.getString("unit") to meta.getString("unitSource"))
        // The expected pairs show the rule: in with detected is kept; m with the unknown source
        // guess keeps its unit but gets default-mm as source; ft, an unknown unit, falls back to
        // mm with default-mm even though its source is detected.
        b.setModelUnit("m", "guess")
        meta = JSONObject(b.measureMeta())
        assertEquals("m" to "default-mm", meta.getString("unit") to meta.getString("unitSource"))
        b.setModelUnit("ft", "detected")
        meta = JSONObject(b.measureMeta())
        assertEquals("mm" to "default-mm", meta.getString("unit") to meta.getString("unitSource"))
        // No file has been opened in this activity, so there is no hash to report.
        assertTrue(meta.isNull("sha256"))
    }

    @Test
    fun recentFilesKeptAcrossRestart() {
        var b = Harness.bridge(Harness.start())
        // The sample entry uses sample as its hash; the upload uses h1, which has no saved cache
        // yet.
        b.addRecentFile("rounded-cube.step", "sample", "sample")
        b.addRecentFile("a.step", "h1", "upload")
        // A second start must read the list back from storage; the expected order puts the latest
        // addition first.
        b = Harness.bridge(Harness.start())
        val recent = JSONArray(b.getRecentFiles())
        assertEquals(listOf("a.step", "rounded-cube.step"), (0 until recent.length()).map { recent.getJSONObject(it).getString("name") })
        // Before h1 has a cache only the sample counts as restorable, so the newer a.step is
        // passed over.
        assertEquals("rounded-cube.step", JSONObject(b.getLastRestorable()).getString("name"))
        // Saving any cache under h1 makes the upload restorable, and as the newest entry it now
        // wins.
        b.saveCache("h1", "{}")
        assertEquals("a.step", JSONObject(b.getLastRestorable()).getString("name"))
    }

    @Test
    fun screenshotAndEvidenceSavedThroughMediaStore() {
        val a = Harness.start()
        val resolver = shadowOf(a.contentResolver)
        val png = ByteArrayOutputStream()
        val json = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), png)
        resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/2"), json)
        val image = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)
        // The screenshot arrives as Base64 text and must be decoded back to the exact bytes
        // written to the registered stream.
        Harness.bridge(a).saveScreenshot(Base64.encodeToString(image, Base64.DEFAULT), "shot.png")
        assertTrue(Harness.bridge(a).saveEvidence("{\"d\":1}", "ev.json"))
        assertTrue(image.contentEquals(png.toByteArray()))
        assertEquals("{\"d\":1}", json.toString())
        // Destructuring takes the first two inserts in call order: the screenshot's values, then
        // the evidence's.
        val (shot, ev) = resolver.insertStatements.map { it.contentValues }
        assertEquals("Pictures/STEPView", shot.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("Download/STEPView", ev.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("ev.json", ev.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // Android 9 has no RELATIVE_PATH column: the screenshot goes to Pictures without it.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        Harness.bridge(a).saveScreenshot(Base64.encodeToString(image, Base64.DEFAULT), "old.png")
        assertFalse(resolver.insertStatements.last().contentValues.containsKey(MediaStore.MediaColumns.RELATIVE_PATH))
    }

    @Test
    fun capabilitiesVersionAndBackendRetry() {
        val a = Harness.start()
        val b = Harness.bridge(a)
        val features = JSONObject(b.getCapabilities()).getJSONObject("features")
        assertTrue(features.getJSONObject("measure").getBoolean("ready"))
        // pmi is announced but not ready, so getPMI is expected to answer with a
        // FEATURE_UNAVAILABLE error naming the feature rather than data.
        assertEquals("MVP-3", features.getJSONObject("pmi").getString("plannedIn"))
        assertEquals("1.0.8", JSONObject(b.getAppVersion()).getString("versionName"))
        val pmi = JSONObject(b.getPMI("h"))
        assertEquals("FEATURE_UNAVAILABLE" to "pmi", pmi.getString("code") to pmi.getString("feature"))
        // With no backend base set yet, the state after a user change must read as not connected.
        Harness.callback("onUserChanged")
        assertFalse(JSONObject(b.getServerInfo()).getBoolean("connected"))
        // System properties last for the whole JVM, so later tests in the same run also see this
        // base URL; refreshCapabilities must pick it up without a restart.
        System.setProperty("stepview.api.base", Harness.backend.baseUrl())
        b.refreshCapabilities()
        // settle returns whether its condition became true, so the assertion fails if the
        // connection never arrives.
        assertTrue(Harness.settle { JSONObject(b.getServerInfo()).getBoolean("connected") })
    }

    @Test
    fun feedbackSentWhenConnectedElseQueued() {
        var a = Harness.start(online = true)
        // Waits until authManager reports a connection, so the first submission takes the online
        // path.
        Harness.settle { a.authManager.connected }
        Harness.bridge(a).submitFeedback("edge too thin", "")
        assertFalse(Harness.callbackJson("onFeedbackResult").getBoolean("queued"))
        // last throws if the backend received no entry with this content; the app is expected to
        // add its own app_version to what it sends.
        val sent = Harness.backend.feedback().last { it["content"] == "edge too thin" }
        assertEquals("1.0.8", sent["app_version"])
        // This second activity is started without online = true, and the same call is expected to
        // queue instead of send.
        a = Harness.start()
        Harness.bridge(a).submitFeedback("offline note", "")
        assertTrue(Harness.callbackJson("onFeedbackResult").getBoolean("queued"))
        // The queue holds one JSON object per line; single also asserts that nothing else was
        // queued.
        val lines = File(a.filesDir, "feedback/queue.jsonl").readLines()
        assertEquals("offline note", JSONObject(lines.single()).getString("content"))
    }

    @Test
    fun aiQueryAnswered() {
        val b = Harness.bridge(Harness.start(online = true))
        // BackendStub.aiQuery ends its answer with the question in parentheses and, for these
        // three words, gives confidence 0.2 + 0.05 × 3 = 0.35.
        b.queryAi("{\"question\":\"hole 12 deep\"}")
        val r = Harness.callbackJson("onAiQueryResult")
        assertTrue(r.getBoolean("ok"))
        assertTrue(r.getString("answer"), r.getString("answer").contains("(hole 12 deep)"))
        assertTrue(r.getDouble("confidence") > 0)
        // Clearing the recorded scripts leaves only the second query's callback to be found.
        RecordingWebView.scripts.clear()
        b.queryAi("not json")
        assertEquals("BAD_QUERY", Harness.callbackJson("onAiQueryResult").getString("error"))
    }

    @Test
    fun updateCheckedAndDownloadOpened() {
        // Set before the activity starts; BackendStub reports has_update when 29 exceeds the
        // version_code the app sends, which the test expects of version 1.0.8.
        Harness.backend.setAppVersion(29, "1.0.9", "https://dl.example/app.apk")
        val a = Harness.start(online = true)
        Harness.bridge(a).checkUpdate()
        val info = Harness.callbackJson("onUpdateInfo")
        assertTrue(info.getBoolean("hasUpdate"))
        assertEquals("1.0.9" to "1.0.8", info.getString("versionName") to info.getString("currentVersion"))
        Harness.bridge(a).downloadUpdate(info.getString("url"))
        var started: Intent? = null
        // The lambda stores the intent as a side effect, so it is kept once settle sees it appear.
        Harness.settle { started = shadowOf(a).nextStartedActivity; started != null }
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://dl.example/app.apk"), started!!.action to started!!.data)
    }

    @Test
    fun openUrlAndToast() {
        val a = Harness.start()
        val b = Harness.bridge(a)
        b.openUrl("https://example.org/help")
        Harness.settle(100)
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.org/help", view.action to view.dataString)
        // From here Robolectric makes startActivity throw ActivityNotFoundException when no
        // activity resolves the intent, which the nothing:here link triggers.
        shadowOf(a.application).checkActivities(true)
        b.openUrl("nothing:here")
        Harness.settle(100)
        // The toast expected when no activity can open a link.
        assertEquals("无法打开链接", ShadowToast.getTextOfLatestToast())
        b.toast("saved")
        Harness.settle(100)
        assertEquals("saved", ShadowToast.getTextOfLatestToast())
    }
}
