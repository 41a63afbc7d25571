/*
 * Checks the start-up wiring through Robolectric's shadow WebView: the loaded URL on the appassets
 * host, RendererRecoveryClient as the client, and a JsBridge bound as Android. It also checks that
 * Harness.get serves that URL as text/html with the page's onMeasureReady hook, while the same
 * path on another host yields null.
 */
package com.priravia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.JsBridge
import unnamed.RendererRecoveryClient

/** The app starts, loads viewer.html from its assets and installs the bridge. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startLoadsViewerFromAssetsWithBridge() {
        val activity = Harness.start()
        val web = shadowOf(activity.webView)
        assertEquals("https://appassets.androidplatform.net/assets/viewer.html", web.lastLoadedUrl)
        assertTrue(web.webViewClient is RendererRecoveryClient)
        assertTrue(web.getJavascriptInterface("Android") is JsBridge)
        val page = Harness.get(activity, web.lastLoadedUrl)!!
        assertEquals("text/html", page.mimeType)
        assertTrue(String(page.data.readBytes()).contains("window.onMeasureReady"))
        // A URL outside the app's host is left to the WebView.
        assertEquals(null, Harness.get(activity, "https://example.org/assets/viewer.html"))
    }
}
