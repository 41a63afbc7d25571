/*
 * Drives the app the way the page would. start sets the API base property and builds MainActivity,
 * and bridge takes the JsBridge the activity registered as "Android". settle, callback and
 * callbackJson wait by idling the main looper while searching RecordingWebView.scripts. The
 * backend is one lazy instance shared by every test, and get asks the activity's WebViewClient
 * what it serves for a URL.
 */
package com.priravia

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import com.priravia.stub.BackendStub
import unnamed.JsBridge

/** Plays the page: starts MainActivity, takes the bridge it installed, waits for the app's answers. */
object Harness {
    /** The backend stand-in, started once on a free port of 127.0.0.1. */
    val backend: BackendStub by lazy { BackendStub.start(0) }

    /** Starts the app against the backend stand-in, or (default) against a port where nothing answers. */
    fun start(online: Boolean = false): MainActivity {
        // The property is set before the activity is built, so the app is created with that base;
        // loopback port 1 refuses connections.
        System.setProperty("stepview.api.base", if (online) backend.baseUrl() else "http://127.0.0.1:1")
        // This clears callbacks from earlier activities so they cannot satisfy later waits.
        RecordingWebView.scripts.clear()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    fun bridge(activity: MainActivity): JsBridge =
        shadowOf(activity.webView).getJavascriptInterface("Android") as JsBridge

    /** Idles the main looper (background work posts back to it) until [done] or the time is up. */
    fun settle(millis: Long = 5000, done: () -> Boolean = { false }): Boolean {
        // The deadline uses wall-clock time, and each round sleeps 20 ms so that background
        // threads can post to the looper. A timeout returns false without throwing.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** The argument of the first `window.<name>(...)` call the app evaluated, waiting for it. */
    fun callback(name: String, millis: Long = 8000): String {
        var found: String? = null
        // This takes the first match, so callers that expect a fresh answer clear scripts first.
        settle(millis) { found = RecordingWebView.scripts.firstOrNull { it.contains("window.$name(") }; found != null }
        val script = found ?: throw AssertionError("window.$name was not called; scripts: ${RecordingWebView.scripts}")
        // substringBeforeLast keeps any parentheses inside the argument.
        return script.substringAfter("window.$name(").substringBeforeLast(")")
    }

    fun callbackJson(name: String, millis: Long = 8000): JSONObject = JSONObject(callback(name, millis))

    fun get(activity: MainActivity, url: String): WebResourceResponse? {
        // A bare main-frame GET with no headers lets the test read what the app intercepts and
        // serves, with no network involved.
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        }
        return activity.webView.webViewClient.shouldInterceptRequest(activity.webView, request)
    }
}
