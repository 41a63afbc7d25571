/*
 * Checks the measurement bridge against the bundled rounded-cube.step model. sample() opens that
 * model and waits for onMeasureReady, and exact parses the JSON from measureExact. The expected
 * values come from simple geometry and from the model's own size, SHA-256 and part counts. The
 * tests also cover replies when no model is open, the budget risk thresholds, records kept in
 * SharedPreferences, and the parsed-model cache keyed by the opened file's hash.
 */
package com.priravia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.JsBridge

/** Parsed-model cache, sample model, exact measurement, preflight and records. */
@RunWith(RobolectricTestRunner::class)
class MeasureTest {
    private fun sample(): Pair<MainActivity, JsBridge> {
        val activity = Harness.start()
        val bridge = Harness.bridge(activity)
        bridge.openSampleMeasure()
        // This is an exact text match, so key order and spacing matter.
        assertEquals("{\"ready\":true,\"available\":true}", Harness.callback("onMeasureReady"))
        return activity to bridge
    }

    private fun JsBridge.exact(op: String, options: String) = JSONObject(measureExact(op, options))

    @Test
    fun sampleModelOpensForMeasuring() {
        val (activity, bridge) = sample()
        assertEquals(JSONObject("{\"ready\":true,\"available\":true}").toString(), bridge.measureReady())
        val bytes = activity.assets.open("rounded-cube.step").use { it.readBytes() }
        // The lowercase hex SHA-256 of the asset bytes must equal the sha256 that the bridge
        // reports.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val meta = JSONObject(bridge.measureMeta())
        assertEquals(sha, meta.getString("sha256"))
        assertEquals("rounded-cube.step", meta.getString("name"))
        assertEquals(bytes.size.toLong(), meta.getLong("bytes"))
        assertEquals("mm", meta.getString("unit"))
    }

    @Test
    fun exactMeasuresOnTheOpenModel() {
        val (_, bridge) = sample()
        // The options use unquoted keys and a single-quoted value, which org.json's lenient parser
        // accepts. The points (0,0,0) and (3,4,0) give √(9+16) = 5, and the unit 'in' is echoed
        // back.
        val dist = bridge.exact("distance", "{x1:0,y1:0,z1:0,x2:3,y2:4,z2:0,unit:'in'}")
        assertEquals(5.0, dist.getDouble("distance"), 1e-12)
        assertEquals("exact_brep", dist.getString("precision"))
        assertEquals("in", dist.getString("unit"))
        assertEquals("rounded-cube.step", dist.getJSONObject("model").getString("fileName"))
        assertEquals(dist.getString("modelSha256"), dist.getJSONObject("model").getString("sha256"))
        // The second point sits at the origin, and the other two lie on the x and y axes, so the
        // angle is 90 degrees.
        val angle = bridge.exact("angle", "{x1:1,y1:0,z1:0,x2:0,y2:0,z2:0,x3:0,y3:2,z3:0}")
        assertEquals(90.0, angle.getDouble("angle"), 1e-9)
        // All three points lie on the circle of radius 5 centred at the origin.
        val radius = bridge.exact("radius", "{x1:5,y1:0,z1:0,x2:0,y2:5,z2:0,x3:-5,y3:0,z3:0}")
        assertEquals(5.0, radius.getDouble("radius"), 1e-9)
        // The target is 10 along z from the origin.
        val pf = bridge.exact("pointface", "{x1:0,y1:0,z1:0,targetX:0,targetY:0,targetZ:10}")
        assertEquals(10.0, pf.getDouble("distance"), 1e-12)
        assertEquals("#4", pf.getJSONObject("object").getString("partId"))
        // The same options go to each pair kind; each reply echoes its kind and names "#4" as
        // partIdB.
        for (op in listOf("faceface", "edgeedge", "edgepoint")) {
            val r = bridge.exact(op, "{x1:0,y1:0,z1:0,x2:10,y2:0,z2:0,preferPartA:0}")
            assertEquals(op, r.getString("kind"))
            assertEquals("exact_brep", r.getString("precision"))
            assertEquals("#4", r.getJSONObject("object").getString("partIdB"))
        }
        val props = bridge.exact("properties", "{}")
        // An area of 600 and a volume of 1000 fit a 10 mm cube: 6 × 100 and 10³, with 6 faces and
        // 12 edges.
        assertEquals(600.0, props.getDouble("area"), 1e-9)
        assertEquals(1000.0, props.getDouble("volume"), 1e-9)
        val stats = JSONObject(bridge.measureStats())
        assertEquals(1, stats.getInt("partCount"))
        assertEquals(6, stats.getInt("faceCount"))
        assertEquals(12, stats.getInt("edgeCount"))
        val tree = JSONObject(bridge.measureTree())
        assertEquals("Cube 10 mm", tree.getJSONArray("children").getJSONObject(0).getString("name"))
        // Points are passed as flat xyz triples: (5,5,5) is inside the cube and (20,0,0) is not,
        // so insideCount is 1. A count of 0 returns "{}".
        val attr = JSONObject(bridge.measureAttributePoints(doubleArrayOf(5.0, 5.0, 5.0, 20.0, 0.0, 0.0), 2))
        assertEquals(2, attr.getInt("count"))
        assertEquals(1, attr.getInt("insideCount"))
        assertEquals("{}", bridge.measureAttributePoints(doubleArrayOf(5.0, 5.0, 5.0), 0))
    }

    @Test
    fun measureErrorPaths() {
        val bridge = Harness.bridge(Harness.start())
        // No model open: handle 0.
        assertEquals("{}", bridge.measureStats())
        assertEquals("{}", bridge.measureTree())
        assertEquals("ENGINE_ERROR", bridge.exact("pointface", "{x1:0,y1:0,z1:0,targetX:1,targetY:0,targetZ:0}").getString("error"))
        assertEquals("ENGINE_ERROR", bridge.exact("properties", "{}").getString("error"))
        // A missing coordinate.
        val missing = bridge.exact("distance", "{x1:0,y1:0,z1:0,x2:3,y2:4}")
        assertEquals("ENGINE_ERROR", missing.getString("error"))
        assertEquals("unavailable", missing.getString("precision"))
        // Three collinear points have no circle.
        val line = bridge.exact("radius", "{x1:0,y1:0,z1:0,x2:1,y2:1,z2:1,x3:2,y3:2,z3:2}")
        // Only a non-empty error is required, and no radius key may appear.
        assertTrue(line.getString("error").isNotEmpty())
        assertFalse(line.has("radius"))
        assertEquals("unavailable", line.getString("precision"))
        // "volume" is not an accepted op.
        assertEquals("ENGINE_ERROR", bridge.exact("volume", "{}").getString("error"))
    }

    @Test
    fun budgetRiskLevelsAtTheirEdges() {
        val bridge = Harness.bridge(Harness.start())
        val mib = 1024L * 1024L
        fun risk(bytes: Long, parts: Int, tris: Long) = JSONObject(bridge.measureBudget(bytes, parts, tris)).getString("riskLevel")
        // The assertions pin the edges. Up to 30 MiB, 3000 parts and 3 000 000 triangles is low,
        // and one more of any of these is medium. Up to 50 MiB, 6000 parts and 8 000 000 triangles
        // is still medium, and one more of any of these is high.
        assertEquals("low", risk(30 * mib, 3000, 3_000_000))
        assertEquals("medium", risk(30 * mib + 1, 0, 0))
        assertEquals("medium", risk(0, 3001, 0))
        assertEquals("medium", risk(50 * mib, 6000, 8_000_000))
        assertEquals("high", risk(50 * mib + 1, 0, 0))
        assertEquals("high", risk(0, 6001, 0))
        assertEquals("high", risk(0, 0, 8_000_001))
        val low = JSONObject(bridge.measureBudget(1000, 1, 100))
        // A tiny model estimates 500 ms and gives an empty hint.
        assertEquals(500L, low.getLong("estimateMs"))
        assertEquals("", low.getString("hint"))
        val high = JSONObject(bridge.measureBudget(60 * mib, 7000, 9_000_000))
        // For 60 MiB, 7000 parts and 9 000 000 triangles, the expected value is 7000 × 60 + 450
        // 000 + 60 × 180 = 420 000 + 450 000 + 10 800 = 880 800 ms.
        assertEquals(7000 * 60L + 450_000L + 60 * 180L, high.getLong("estimateMs"))
        assertTrue(high.getString("hint").contains("50 MiB"))
    }

    @Test
    fun measureRecordsKeptInPreferences() {
        val bridge = Harness.bridge(Harness.start())
        assertEquals("[]", bridge.getMeasureRecords())
        val records = "[{\"op\":\"distance\",\"value\":5}]"
        bridge.saveMeasureRecords(records)
        // A second activity reads the same records, so they outlive the activity. Clearing through
        // one bridge is then seen through the other, because both use the same preferences.
        val again = Harness.bridge(Harness.start())
        assertEquals(records, again.getMeasureRecords())
        val prefs = again.activity.getSharedPreferences("stepview_measures", Context.MODE_PRIVATE)
        assertEquals(records, prefs.getString("records", null))
        again.clearMeasureRecords()
        assertEquals("[]", bridge.getMeasureRecords())
    }

    @Test
    fun cacheSavedServedAndReopenedInEngine() {
        val activity = Harness.start()
        val bridge = Harness.bridge(activity)
        // The page opens a STEP file from the picker; its hash keys the cache.
        val uri = Uri.parse("content://docs/model.step")
        val step = activity.assets.open("rounded-cube.step").use { it.readBytes() }
        // The content URI serves the asset bytes. openFile starts a picker for result, and the
        // test waits until that request exists before returning RESULT_OK with the URI.
        shadowOf(activity.contentResolver).registerInputStream(uri, step.inputStream())
        bridge.openFile()
        Harness.settle(2000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The hash from onFileOpened is the cache key used below.
        val hash = Harness.callbackJson("onFileOpened").getString("hash")
        Harness.callback("onMeasureReady")

        val json = "{\"meshes\":[1,2,3]}"
        bridge.saveCache(hash, json)
        assertEquals(json, File(activity.stepCacheDir(), "$hash.json").readText())
        // The saved JSON is served under the /cache/ path on the app-assets host, with an
        // application/json MIME type.
        val served = Harness.get(activity, "https://appassets.androidplatform.net/cache/$hash.json")!!
        assertEquals("application/json", served.mimeType)
        assertEquals(json, String(served.data.readBytes()))
        // A key that leaves the cache folder writes nothing.
        bridge.saveCache("../escaped", json)
        assertFalse(File(activity.filesDir, "escaped.json").exists())

        // Reopening from a cached hash must produce a new measure handle on the same one-part
        // model, and an unknown hash answers NO_SOURCE.
        val before = activity.measureHandle
        RecordingWebView.scripts.clear()
        bridge.openMeasureForCache(hash)
        assertEquals("{\"ready\":true,\"available\":true}", Harness.callback("onMeasureReady"))
        assertTrue(activity.measureHandle != before)
        assertEquals(1, JSONObject(bridge.measureStats()).getInt("partCount"))
        RecordingWebView.scripts.clear()
        bridge.openMeasureForCache("unknown")
        assertEquals("NO_SOURCE", Harness.callbackJson("onMeasureReady").getString("reason"))
    }
}
