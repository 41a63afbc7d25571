/*
 * Simulates loss of the WebView renderer by calling the client's onRenderProcessGone directly,
 * then follows the activity's recovery. It destroys and replaces the WebView, shows an overlay and
 * reloads viewer.html, and once the page finishes it asks the page to restore the session under a
 * recovery token. Replies to the page carry that token, and only the current token ends recovery.
 * The last test covers back handling, removal of the back handler on destroy, and insets applied
 * as padding.
 */
package com.priravia

import android.graphics.Insets
import android.net.Uri
import android.view.View
import android.view.WindowInsets
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import kotlinx.coroutines.Job
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Renderer recovery, and the shell's back handling and insets. */
@RunWith(RobolectricTestRunner::class)
class RecoveryTest {
    private val host = "https://appassets.androidplatform.net"
    private val viewer = "$host/assets/viewer.html"
    private val sampleUrl = "$host/assets/rounded-cube.step"
    /**
     * This is compared verbatim with the overlay text shown during recovery.
     */
    private val crashText = "3D 渲染异常，正在恢复模型…"

    private fun client(view: WebView) = shadowOf(view).webViewClient

    /**
     * Only didCrash varies; the exit priority is always 0.
     */
    private fun gone(crash: Boolean) = object : RenderProcessGoneDetail() {
        override fun didCrash() = crash
        override fun rendererPriorityAtExit() = 0
    }

    /** Kills the current WebView's renderer, then finishes the new page. */
    private fun recover(activity: MainActivity, finish: Boolean = true): WebView {
        // A true return means the app handled the loss, and from then on activity.webView is the
        // new view.
        assertTrue(client(activity.webView).onRenderProcessGone(activity.webView, gone(true)))
        val view = activity.webView
        // With finish false, the caller can inspect state before the new page has loaded.
        if (finish) client(view).onPageFinished(view, viewer)
        return view
    }

    private fun openSample(activity: MainActivity) {
        Harness.bridge(activity).openSampleMeasure()
        assertTrue(Harness.callbackJson("onMeasureReady").getBoolean("ready"))
        // This records the model name and source "sample" for the restore call.
        Harness.bridge(activity).onModelOpened("rounded-cube.step", "sample")
    }

    /** [token, json] of each onRendererMeasureReady call. */
    private fun measureReplies(): List<JSONArray> = RecordingWebView.scripts
        .filter { it.contains("window.onRendererMeasureReady(") }
        .map { JSONArray("[" + it.substringAfter("window.onRendererMeasureReady(").substringBeforeLast(")") + "]") }

    private fun awaitReply() = assertTrue(Harness.settle(8000) { measureReplies().isNotEmpty() })

    @Test
    fun rendererGoneRebuildsWebViewAndRestoresModel() {
        val activity = Harness.start()
        openSample(activity)
        val sampleHandle = activity.measureHandle
        val old = activity.webView
        val view = recover(activity, finish = false)
        // The old view is destroyed and detached, the new one sits in renderHost loading the
        // viewer, and the overlay shows the crash text with no retry button.
        assertTrue(shadowOf(old).wasDestroyCalled())
        assertNull(old.parent)
        assertSame(activity.renderHost, view.parent)
        assertEquals(viewer, shadowOf(view).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.overlay.visibility)
        assertEquals(crashText, activity.overlayText.text.toString())
        assertEquals(View.GONE, activity.overlayButton.visibility)
        // Dispatching a draw on the overlay is what sets firstDrawAt.
        activity.overlay.viewTreeObserver.dispatchOnDraw()
        assertTrue(activity.firstDrawAt != 0L)
        // The old view's renderer going again only detaches it: the new view stays.
        assertTrue(client(view).onRenderProcessGone(old, gone(false)))
        assertSame(view, activity.webView)

        RecordingWebView.scripts.clear()
        client(view).onPageFinished(view, viewer)
        val token = activity.recoveryToken!!
        val script = RecordingWebView.scripts.single { it.contains("restoreRendererSession(") }
        // The restore call passes the sample URL, name, source, the current token and false.
        assertTrue(script, script.contains("window.restoreRendererSession(${JSONObject.quote(sampleUrl)},\"rounded-cube.step\",\"sample\",\"$token\",false)"))

        // Reopening measurement from the sample URL replies with the token, a ready result
        // carrying stats and properties, and a new handle.
        Harness.bridge(activity).openMeasureForRendererRecovery("rounded-cube.step", "sample", sampleUrl)
        awaitReply()
        val reply = measureReplies()[0]
        assertEquals(token, reply.getString(0))
        val result = JSONObject(reply.getString(1))
        assertTrue(result.getBoolean("ready"))
        assertTrue(result.getJSONObject("nativeStats").getInt("faceCount") > 0 && result.getJSONObject("nativeProperties").has("area"))
        assertNotEquals(sampleHandle, activity.measureHandle)

        // A stale token changes nothing; the current one hides the overlay.
        Harness.bridge(activity).onRendererRecoveryComplete("stale", "{\"restored\":false,\"reason\":\"X\"}")
        Harness.settle(100)
        assertEquals(token, activity.recoveryToken)
        assertEquals(crashText, activity.overlayText.text.toString())
        Harness.bridge(activity).onRendererRecoveryComplete(token, "{\"restored\":true,\"status\":\"measure_ready\"}")
        Harness.settle(100)
        assertNull(activity.recoveryToken)
        assertEquals(View.GONE, activity.overlay.visibility)
    }

    @Test
    fun recoveryWithoutModelReportsMeasureReadyAndLoadErrorOffersRetry() {
        val activity = Harness.start()
        RecordingWebView.scripts.clear()
        recover(activity)
        // With no model open, recovery ends on page finish with a ready-false onMeasureReady, and
        // the overlay is hidden.
        assertFalse(Harness.callbackJson("onMeasureReady").getBoolean("ready"))
        assertNull(activity.recoveryToken)
        assertEquals(View.GONE, activity.overlay.visibility)

        // A main-frame HTTP error while recovering shows the error overlay with retry.
        val view = recover(activity, finish = false)
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(viewer)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A main-frame 404 shows "HTTP 404" with the retry button visible and the token cleared.
        client(view).onReceivedHttpError(view, request, WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        assertTrue(activity.overlayText.text.contains("HTTP 404"))
        assertEquals(View.VISIBLE, activity.overlay.visibility)
        assertEquals(View.VISIBLE, activity.overlayButton.visibility)
        assertNull(activity.recoveryToken)
        // Retry reloads the viewer as a new recovery attempt.
        RecordingWebView.scripts.clear()
        // Retry sets recoveryPending and reloads the viewer on the same view.
        assertTrue(activity.overlayButton.performClick())
        assertTrue(activity.recoveryPending)
        assertEquals(viewer, shadowOf(view).lastLoadedUrl)
        client(view).onPageFinished(view, viewer)
        assertFalse(Harness.callbackJson("onMeasureReady").getBoolean("ready"))
        assertEquals(View.GONE, activity.overlay.visibility)
    }

    @Test
    fun measureForRecoveryReportsOpenFailedAndDropsStaleResult() {
        val activity = Harness.start()
        openSample(activity)
        val sampleHandle = activity.measureHandle
        recover(activity)
        val token = activity.recoveryToken!!
        val bridge = Harness.bridge(activity)
        File(activity.cacheDir, "broken.step").writeText("not a step file")
        bridge.openMeasureForRendererRecovery("broken.step", "h1", "$host/upload/broken.step")
        awaitReply()
        val failed = JSONObject(measureReplies()[0].getString(1))
        assertFalse(failed.getBoolean("ready"))
        assertEquals("OPEN_FAILED", failed.getString("reason"))
        // A failed open reports OPEN_FAILED and keeps the previous measure handle.
        assertEquals(sampleHandle, activity.measureHandle)

        // The page completes (not restored) before the open ends: it turns stale.
        bridge.openMeasureForRendererRecovery("rounded-cube.step", "sample", sampleUrl)
        // The page completes recovery as not restored while the second open is still running. Once
        // the scope has no child jobs left, that open's reply must be dropped: there is still only
        // one reply, the handle is unchanged, and the overlay shows the reason with retry.
        bridge.onRendererRecoveryComplete(token, "{\"restored\":false,\"reason\":\"MODEL_FETCH_FAILED\"}")
        assertTrue(Harness.settle(8000) { activity.scope.coroutineContext[Job]!!.children.none() })
        assertEquals(1, measureReplies().size)
        assertEquals(sampleHandle, activity.measureHandle)
        assertTrue(activity.overlayText.text.contains("MODEL_FETCH_FAILED"))
        assertEquals(View.VISIBLE, activity.overlayButton.visibility)
    }

    @Test
    fun backGoesBackInPageHistoryThenFinishesAndInsetsPadRoot() {
        val activity = Harness.start()
        val web = shadowOf(activity.webView)
        // With two history entries, the first back goes back in the WebView and the second
        // finishes the activity.
        web.pushEntryToHistory(viewer)
        web.pushEntryToHistory("$viewer#a")
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        // Destroying the activity takes its handler off the dispatcher.
        val stack = activity.backDispatcherLazy.value.hub.stack
        // While the activity lives, the dispatcher stack holds exactly its one handler, and stop
        // plus destroy empty the stack.
        assertEquals(1, stack.handlers.size)
        InstrumentationRegistry.getInstrumentation().run { callActivityOnStop(activity); callActivityOnDestroy(activity) }
        assertTrue(stack.handlers.isEmpty())

        val root = activity.renderHost
        root.dispatchApplyWindowInsets(WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build())
        // Insets of (1,2,3,4) become renderHost's left, top, right and bottom padding.
        assertEquals(listOf(1, 2, 3, 4), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
    }
}
