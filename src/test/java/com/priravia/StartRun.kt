/*
 * After starting the activity and settling, prints the URL the WebView last loaded, the served
 * page's MIME type, size and first three lines, the object bound as Android and every script
 * evaluated so far; its only check is the !!, which fails the run when Harness.get serves nothing
 * for that URL.
 */
package com.priravia

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Run by [Start]: starts MainActivity under Robolectric and prints what it loaded. */
@RunWith(RobolectricTestRunner::class)
class StartRun {
    @Test
    fun show() {
        val activity = Harness.start()
        Harness.settle(1500)
        val url = shadowOf(activity.webView).lastLoadedUrl
        println("MainActivity started; WebView loaded $url")
        val page = Harness.get(activity, url)!!
        val bytes = page.data.readBytes()
        println("served ${page.mimeType} (${bytes.size} bytes): " + String(bytes).lineSequence().take(3).joinToString(" "))
        println("\"Android\" = " + shadowOf(activity.webView).getJavascriptInterface("Android"))
        println("evaluated: " + RecordingWebView.scripts)
    }
}
