/*
 * A Robolectric shadow for WebView that appends every script passed to evaluateJavascript to one
 * shared list, in order, before the normal shadow handling. Tests search this list for
 * window.<name>( calls to read what the app told the page.
 */
package com.priravia

import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Test shadow: keeps every script the app evaluates on any WebView, in order (the page does not run here). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        /**
         * Static and shared by every WebView and test, which is why Harness.start clears it.
         * JvmField makes it a plain static field, and the copy-on-write list lets the test thread
         * search it while scripts are still being added.
         */
        @JvmField val scripts = CopyOnWriteArrayList<String>()
    }
}
