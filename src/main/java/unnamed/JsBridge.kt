/*
 * Exposes native Android services to the JavaScript running in the app's WebView. Each
 * @JavascriptInterface method either answers synchronously with a JSON or plain string, or posts
 * work to the activity on the UI thread, in which case the page gets nothing back from the call
 * itself. All state lives on the passed MainActivity (model name, hash, unit, measurement handle,
 * caches), so onModelOpened and setModelUnit must run before measureMeta and measureExact can
 * describe the current model. The payment functions are ordinary suspend functions not exposed to
 * the page: createOrder picks a payment surface from the order's extras, then pollOrder waits for
 * a paid status. Measurement calls block on the activity's suspend functions and always return
 * JSON, falling back to "{}" or an ENGINE_ERROR object.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.webkit.JavascriptInterface
import com.priravia.MainActivity
import com.priravia.engine.measure.MeasurementEngine
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class JsBridge(val activity: MainActivity) {
    @JavascriptInterface
    fun openFile() {
        // WebView calls bridge methods on a background thread, so work that touches the activity's
        // UI is posted to the main thread; the call returns to JavaScript before that work runs.
        activity.runOnUiThread { activity.nativeOpenFile() }
    }

    @JavascriptInterface
    fun setModelUnit(unit: String, source: String) {
        // Unrecognised units collapse to millimetres. For example, ("cm", "detected") gives
        // "mm"/"default-mm", ("in", "detected") gives "in"/"detected", and ("in", "user") gives
        // "in"/"default-mm".
        val allowed = listOf("mm", "m", "in")
        activity.modelUnit = if (unit in allowed) unit else "mm"
        activity.unitSource = if (unit in allowed) {
            if (source == "detected") "detected" else "default-mm"
        } else {
            "default-mm"
        }
    }

    @JavascriptInterface
    fun getTokenInfo(): String {
        // Returns a snapshot of the auth state at call time; the page must ask again to see later
        // changes.
        val auth = activity.authManager
        return JSONObject()
            .put("connected", auth.connected)
            .put("loggedIn", auth.isLoggedIn())
            .toString()
    }

    @JavascriptInterface
    fun startTrial() {
        // The bridge instance is handed over so the activity can answer back through it.
        activity.runOnUiThread { activity.nativeOnStartTrial(this@JsBridge) }
    }

    @JavascriptInterface
    fun tokenUnlock(productId: String) {
        activity.runOnUiThread { activity.nativeOnTokenUnlock(productId) }
    }

    @JavascriptInterface
    fun restore() {
        activity.runOnUiThread { activity.nativeOnRestore(this@JsBridge) }
    }

    @JavascriptInterface
    fun getLastRestorable(): String {
        // Scans recent files in list order and returns the first one that can actually be
        // reopened: a bundled sample, or an entry whose cached "<key>.json" still exists. An entry
        // with an empty key is skipped, because it cannot map to a cache file.
        val recent = activity.recentFiles.list()
        val cacheDir = activity.stepCacheDir()
        for (i in 0 until recent.length()) {
            val item = recent.opt(i) as? JSONObject ?: continue
            val key = item.optString("key")
            val source = item.optString("source")
            if (source == "sample" || (key.isNotEmpty() && File(cacheDir, "$key.json").exists())) {
                return item.toString()
            }
        }
        // An empty string, not JSON, signals that nothing is restorable.
        return ""
    }

    /**
     * The calls from here to setRenderQuality all answer with the same FEATURE_UNAVAILABLE object;
     * their feature names and milestones must stay in step with the pending entries in
     * getCapabilities.
     */
    @JavascriptInterface
    fun getAssemblyTree(): String =
        unsupported("assemblyTree", "MVP-2")

    @JavascriptInterface
    fun setExplode(ratio: Double): String =
        unsupported("explode", "MVP-2")

    @JavascriptInterface
    fun getAnnotations(fileHash: String): String =
        unsupported("annotations", "MVP-2")

    @JavascriptInterface
    fun saveAnnotations(fileHash: String, annotationsJson: String): String =
        unsupported("annotations", "MVP-2")

    @JavascriptInterface
    fun shareModel(hash: String): String =
        unsupported("share", "MVP-2")

    @JavascriptInterface
    fun createShare(hash: String, password: String): String =
        unsupported("safeShare", "MVP-3")

    @JavascriptInterface
    fun revokeShare(shareId: String): String =
        unsupported("safeShare", "MVP-3")

    @JavascriptInterface
    fun getPMI(fileHash: String): String =
        unsupported("pmi", "MVP-3")

    @JavascriptInterface
    fun getLayers(fileHash: String): String =
        unsupported("layers", "MVP-3")

    @JavascriptInterface
    fun setLayerVisible(fileHash: String, layerId: String, visible: Boolean): String =
        unsupported("layers", "MVP-3")

    @JavascriptInterface
    fun queryAiOffline(queryJson: String): String =
        unsupported("offlineAi", "MVP-3")

    @JavascriptInterface
    fun getCloudLibrary(): String =
        unsupported("cloudLibrary", "MVP-3")

    @JavascriptInterface
    fun setRenderQuality(level: String): String =
        unsupported("renderQuality", "MVP-2")

    /**
     * Feature map the page can query before calling a method. "ready" entries are backed by
     * working calls, and "pending" entries match the unsupported() responses above.
     */
    @JavascriptInterface
    fun getCapabilities(): String =
        JSONObject()
            .put("apiLevel", 1)
            .put("platform", "android-webview")
            .put("features", JSONObject()
                .put("stepOpen", ready())
                .put("measure", ready())
                .put("clip", ready())
                .put("screenshot", ready())
                .put("assemblyTree", pending("MVP-2"))
                .put("explode", pending("MVP-2"))
                .put("annotations", pending("MVP-2"))
                .put("share", pending("MVP-3"))
                .put("safeShare", pending("MVP-3"))
                .put("pmi", pending("MVP-3"))
                .put("layers", pending("MVP-3"))
                .put("offlineAi", pending("MVP-3"))
                .put("cloudLibrary", pending("MVP-3"))
                .put("renderQuality", pending("MVP-2")))
            .toString()

    /**
     * Version values are fixed here rather than read from the package, so they must be updated by
     * hand with each release.
     */
    @JavascriptInterface
    fun getAppVersion(): String =
        JSONObject()
            .put("versionCode", 28)
            .put("versionName", "1.0.8")
            .toString()

    private fun ready(): JSONObject =
        JSONObject().put("ready", true)

    private fun pending(plannedIn: String): JSONObject =
        JSONObject().put("ready", false).put("plannedIn", plannedIn)

    /**
     * Every unavailable feature returns the same shape: ok=false, a stable code, the feature key,
     * its milestone and a localized message for display.
     */
    private fun unsupported(feature: String, plannedIn: String): String =
        JSONObject()
            .put("ok", false)
            .put("code", "FEATURE_UNAVAILABLE")
            .put("feature", feature)
            .put("plannedIn", plannedIn)
            .put("message", "$feature 尚未开放，计划 $plannedIn 提供")
            .toString()

    @JavascriptInterface
    fun addRecentFile(name: String, size: String, savedByCloud: String) {
        // The page supplies size and savedByCloud as strings; the recent-files store decides how
        // to keep them.
        activity.recentFiles.add(name, size, savedByCloud)
    }

    @JavascriptInterface
    fun getRecentFiles(): String {
        return activity.recentFiles.list().toString()
    }

    @JavascriptInterface
    fun openSampleMeasure() {
        activity.runOnUiThread { activity.nativeOpenSampleMeasure() }
    }

    @JavascriptInterface
    fun getTokenBalance() {
        activity.runOnUiThread { activity.nativeOnGetTokenBalance() }
    }

    @JavascriptInterface
    fun checkUpdate() {
        activity.runOnUiThread { activity.nativeOnCheckUpdate() }
    }

    @JavascriptInterface
    fun downloadUpdate(url: String) {
        // Runs in the activity's coroutine scope, so the bridge thread returns at once while the
        // download continues.
        activity.scope.launch {
            activity.downloadUpdate(url)
        }
    }

    @JavascriptInterface
    fun saveCache(contentHash: String, jsonStr: String) {
        try {
            // The directory is created first so that canonicalFile resolves against a real path.
            activity.stepCacheDir().mkdirs()
            // Both paths are canonicalised before comparison, so a key with ".." segments that
            // resolves outside the cache directory fails the prefix check and nothing is written.
            // The trailing separator also rejects a sibling directory that merely shares the
            // prefix.
            val baseDir = activity.stepCacheDir().canonicalFile
            val target = File(activity.stepCacheDir(), "$contentHash.json").canonicalFile
            if (!target.path.startsWith(baseDir.path + File.separator)) {
                Log.d("STEPVIEW", "cache save failed: invalid key")
                return
            }
            // Overwrites any earlier cache for the same hash; failures are only logged and
            // JavaScript gets no result.
            target.writeText(jsonStr, Charsets.UTF_8)
            Log.d("STEPVIEW", "cache saved: $contentHash (${jsonStr.length} chars)")
        } catch (e: Exception) {
            Log.d("STEPVIEW", "cache save failed: ${e.message}")
        }
    }

    @JavascriptInterface
    fun invalidateSession() {
        activity.runOnUiThread { activity.nativeOnInvalidateSession() }
    }

    @JavascriptInterface
    fun refreshCapabilities() {
        activity.runOnUiThread { activity.nativeOnRefreshCapabilities() }
    }

    @JavascriptInterface
    fun openMeasureForCache(contentHash: String) {
        activity.runOnUiThread {
            activity.nativeOnOpenMeasureForCache(contentHash)
        }
    }

    @JavascriptInterface
    fun onModelOpened(fileName: String, contentHash: String) {
        // The name is always updated. Hash, SHA-256 and URL change only when a hash is given, so
        // an empty hash leaves the previous model's values in place.
        activity.modelName = fileName
        if (contentHash.isNotEmpty()) {
            activity.modelHash = contentHash
            // The SHA-256 is copied only when one was recorded for this hash; otherwise the
            // previous modelSha256 stays.
            val sha256 = activity.sha256ByHash[contentHash]
            if (sha256 != null) {
                activity.modelSha256 = sha256
            }
            
            // Source priority: a recorded upload path, then the literal hash "sample", then the
            // step cache JSON, each served from the WebView asset host under a different prefix.
            if (activity.uploadPaths.containsKey(contentHash)) {
                val path = activity.uploadPaths[contentHash]!!
                val uploadName = java.io.File(path).name
                activity.modelUrl = "https://appassets.androidplatform.net/upload/$uploadName"
            } else if (contentHash == "sample") {
                // Only the last path segment is kept, so "samples/bracket.step" maps to
                // assets/bracket.step.
                val sampleName = fileName.substringAfterLast('/')
                activity.modelUrl = "https://appassets.androidplatform.net/assets/$sampleName"
            } else {
                activity.modelUrl = "https://appassets.androidplatform.net/cache/$contentHash.json"
            }
        }
    }

    @JavascriptInterface
    fun redeemToken(token: String) {
        activity.runOnUiThread { activity.nativeOnRedeemToken(token) }
    }

    @JavascriptInterface
    fun sendEmailCode(email: String) {
        activity.runOnUiThread { activity.nativeOnSendEmailCode(email) }
    }

    @JavascriptInterface
    fun loginEmail(email: String, code: String) {
        activity.runOnUiThread { activity.nativeOnLoginEmail(email, code) }
    }

    @JavascriptInterface
    fun sendCode(phone: String) {
        activity.runOnUiThread { activity.nativeOnSendCode(phone) }
    }

    @JavascriptInterface
    fun onRendererRecoveryComplete(token: String, resultJson: String) {
        activity.runOnUiThread {
            activity.nativeOnRendererRecoveryComplete(token, resultJson, this@JsBridge)
        }
    }

    @JavascriptInterface
    fun openMeasureForRendererRecovery(fileName: String, hash: String, sourceUrl: String) {
        activity.runOnUiThread {
            activity.nativeOnOpenMeasureForRendererRecovery(fileName, hash, sourceUrl)
        }
    }

    @JavascriptInterface
    fun register(phone: String, code: String, referral: String?) {
        activity.runOnUiThread { activity.nativeOnRegister(phone, code, referral) }
    }

    @JavascriptInterface
    fun registerInvite(phone: String, code: String, inviteCode: String, referral: String?) {
        activity.runOnUiThread {
            activity.nativeOnRegisterInvite(phone, code, inviteCode, referral)
        }
    }

    @JavascriptInterface
    fun login(email: String, inviteCode: String) {
        activity.runOnUiThread { activity.nativeOnLogin(email, inviteCode) }
    }

    @JavascriptInterface
    fun passwordLogin(account: String, password: String) {
        activity.runOnUiThread { activity.nativeOnPasswordLogin(account, password) }
    }

    @JavascriptInterface
    fun supabaseSignIn(email: String, password: String) {
        activity.runOnUiThread { activity.nativeOnSupabaseSignIn(email, password) }
    }

    @JavascriptInterface
    fun supabaseSignUp(email: String, password: String) {
        activity.runOnUiThread { activity.nativeOnSupabaseSignUp(email, password) }
    }

    @JavascriptInterface
    fun getUser(): String {
        // Answered synchronously from the activity, unlike the login calls, which post their work
        // to the UI thread.
        return activity.userJson()
    }

    @JavascriptInterface
    fun logout() {
        activity.runOnUiThread { activity.nativeOnLogout(this@JsBridge) }
    }

    @JavascriptInterface
    fun toast(message: String) {
        activity.runOnUiThread {
            android.widget.Toast.makeText(activity, message, android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    @JavascriptInterface
    fun getServerInfo(): String {
        // "mock" marks data that did not come from a connected server.
        val connected = activity.authManager.connected
        return JSONObject()
            .put("connected", connected)
            .put("source", if (connected) "server" else "mock")
            .put("baseUrl", activity.authManager.baseUrl)
            .toString()
    }

    @JavascriptInterface
    fun getPayUrl(): String {
        // A fixed value that does not depend on login or server state.
        return "https://pay.example"
    }

    @JavascriptInterface
    fun getEntitlement(): String {
        return MainActivity.toEntitlementJson(activity.currentEntitlement())
    }

    @JavascriptInterface
    fun purchase(productId: String) {
        activity.runOnUiThread { activity.nativeOnPurchase(productId, this@JsBridge) }
    }

    @JavascriptInterface
    fun queryAi(queryJson: String) {
        activity.runOnUiThread { activity.nativeOnQueryAi(queryJson, this@JsBridge) }
    }

    @JavascriptInterface
    fun submitFeedback(text: String, screenshot: String) {
        activity.runOnUiThread { activity.nativeOnSubmitFeedback(text, screenshot) }
    }

    @JavascriptInterface
    fun getAuthToken(): String {
        // Absence of a token is reported as an empty string, because the bridge returns strings.
        return activity.authManager.getToken() ?: ""
    }

    @JavascriptInterface
    fun getMeasureRecords(): String {
        // Measurement records are kept as one opaque JSON string under "records". "[]" is returned
        // when nothing has been saved or after clearMeasureRecords removed the key.
        return activity.getSharedPreferences("stepview_measures", Context.MODE_PRIVATE)
            .getString("records", "[]") ?: "[]"
    }

    @JavascriptInterface
    fun saveMeasureRecords(json: String) {
        try {
            // apply() writes asynchronously, and the string is stored without parsing, so
            // malformed JSON is persisted as given.
            activity.getSharedPreferences("stepview_measures", Context.MODE_PRIVATE)
                .edit().putString("records", json).apply()
        } catch (e: Exception) {
            Log.d("STEPVIEW", "saveMeasureRecords failed: ${e.message}")
        }
    }

    @JavascriptInterface
    fun clearMeasureRecords() {
        activity.getSharedPreferences("stepview_measures", Context.MODE_PRIVATE)
            .edit().remove("records").apply()
    }

    @JavascriptInterface
    fun saveScreenshot(imageBase64: String, fileName: String) {
        try {
            // A bad base64 payload throws here and is only logged; JavaScript gets no result.
            val imageBytes = android.util.Base64.decode(imageBase64, android.util.Base64.DEFAULT)
            val values = android.content.ContentValues().apply {
                put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/png")
                // RELATIVE_PATH exists only from Android Q; older versions let MediaStore choose
                // the folder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/STEPView")
                }
            }
            // If MediaStore refuses the insert, the method returns silently.
            val uri = activity.contentResolver.insert(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
            ) ?: return
            activity.contentResolver.openOutputStream(uri)?.use { it.write(imageBytes) }
            Log.d("STEPVIEW", "screenshot saved: $fileName")
        } catch (e: Exception) {
            Log.d("STEPVIEW", "screenshot save failed: ${e.message}")
        }
    }

    @JavascriptInterface
    fun saveEvidence(json: String, fileName: String): Boolean {
        // Saving to Downloads through MediaStore needs Android Q or later. Older devices are told
        // through the activity, and false is returned at once.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            var uri: Uri? = null
            try {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "application/json")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/STEPView")
                }
                // The row is created before any bytes are written, so every failure path below
                // deletes it to avoid leaving an empty file behind.
                uri = activity.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                val output = uri?.let { activity.contentResolver.openOutputStream(it) }
                if (output == null) {
                    if (uri != null) {
                        activity.contentResolver.delete(uri, null, null)
                    }
                    return false
                }
                // true is returned only after the whole UTF-8 payload has been written and the
                // stream closed.
                output.use { it.write(json.toByteArray(Charsets.UTF_8)) }
                Log.d("STEPVIEW", "evidence saved: $fileName (${json.length} chars)")
                true
            } catch (e: Exception) {
                Log.d("STEPVIEW", "evidence save failed: ${e.message}")
                if (uri != null) {
                    try {
                        // A failing cleanup is swallowed so the original failure still returns
                        // false.
                        activity.contentResolver.delete(uri, null, null)
                    } catch (ignored: Exception) {
                    }
                }
                false
            }
        } else {
            activity.runOnUiThread { activity.nativeOnEvidenceSaveRequiresScopedStorage() }
            false
        }
    }

    @JavascriptInterface
    fun openUrl(url: String) {
        activity.runOnUiThread { activity.nativeOnOpenUrl(url, this@JsBridge) }
    }

    /**
     * Builds the AI answer object; arguments left null are omitted from the object rather than
     * written as JSON null.
     */
    fun postAiQueryResult(ok: Boolean, error: String? = null, answer: String? = null, confidence: Double? = null) {
        val result = JSONObject().put("ok", ok)
        if (error != null) {
            result.put("error", error)
        }
        if (answer != null) {
            result.put("answer", answer)
        }
        if (confidence != null) {
            result.put("confidence", confidence)
        }
        // JSONObject.toString() yields a valid JavaScript object literal, so it is spliced
        // straight into the call to window.onAiQueryResult.
        activity.webView.evaluateJavascript("window.onAiQueryResult($result);", null)
    }

    /**
     * Converts a JSON string into plain Kotlin maps and lists, recursing through nested values.
     * Any parse error returns null instead of throwing.
     */
    fun jsonObjectToMap(jsonStr: String): Map<String, Any?>? {
        return try {
            val json = JSONObject(jsonStr)
            val map = mutableMapOf<String, Any?>()
            json.keys().forEach { key ->
                map[key] = unwrapJson(json.opt(key))
            }
            map
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Nested objects round-trip through their string form, arrays become lists, and everything
     * else, including JSONObject.NULL, is passed through unchanged.
     */
    private fun unwrapJson(value: Any?): Any? {
        return when (value) {
            is JSONObject -> jsonObjectToMap(value.toString())
            is JSONArray -> (0 until value.length()).map { unwrapJson(value.get(it)) }
            else -> value
        }
    }

    // === Payment ===

    suspend fun createOrder(client: BillingClient, productId: String): PurchaseResult {
        // The device id identifies the buyer; "app" asks the server for an in-app payment mode.
        val result = client.createOrder(productId, activity.getOrCreateDeviceId(), "app")
        val error = result.exceptionOrNull()
        if (error != null) {
            Log.w("STEPVIEW", "createOrder failed for $productId: ${error.javaClass.simpleName} ${error.message}")
            // An HTTP failure keeps its status in the code, so a 502 becomes
            // "CREATE_ORDER_FAILED:502", while any other error is reported as NETWORK_ERROR.
            val code = (if (error is HttpException) "CREATE_ORDER_FAILED:${error.code}" else "NETWORK_ERROR")
                .ifBlank { "CREATE_ORDER_FAILED" }
            return PurchaseResult(PurchaseStatus.FAILED, "free", "", code, PurchaseStage.CREATE_ORDER)
        }
        val order = result.getOrThrow()
        val orderStr = order.extras["order_str"] ?: ""
        // The order's extras decide the surface, checked in order: SDK app payment, web cashier,
        // mock, web pay, QR cashier, and finally plain polling.
        if (order.extras["pay_mode"] == "app" && orderStr.isNotEmpty()) {
            // The pending payment is recorded on the activity before control leaves for the
            // external payment screen.
            activity.resumeTask = PendingPayment(client, order.orderId, productId)
            // launchAlipay runs on the main thread; a false result falls through to the web
            // cashier branch instead of failing.
            val launched = withContext(Dispatchers.Main) { activity.launchAlipay(orderStr) }
            if (launched) {
                return pollOrder(client, order.orderId, productId, true)
            }
            Log.w("STEPVIEW", "alipay sdk launch failed, falling back to web cashier")
        }
        val extras = order.extras
        val orderId = order.orderId
        val webUrl = extras["web_url"] ?: ""
        if (webUrl.isNotEmpty()) {
            activity.resumeTask = PendingPayment(client, orderId, productId)
            // The resolved URL gets "surface=wap" appended with "&" or "?" depending on whether it
            // already has a query, so "/pay?id=7" becomes "/pay?id=7&surface=wap".
            val wapUrl = client.resolveUrl(webUrl) + (if (webUrl.contains("?")) "&" else "?") + "surface=wap"
            activity.runOnUiThread { activity.openWebCashier(wapUrl, order) }
            return pollOrder(client, orderId, productId, true)
        }
        val mockOrderStr = extras["order_str"] ?: ""
        // Mock orders poll with launched=false, because no payment screen was opened.
        if (extras.containsKey("mock") || mockOrderStr.startsWith("mock://")) {
            return pollOrder(client, orderId, productId, false)
        }
        val payUrl = extras["web_url"] ?: ""
        if (payUrl.isNotEmpty()) {
            activity.runOnUiThread { activity.openWebPay(client, payUrl, order) }
            return pollOrder(client, orderId, productId, true)
        }
        val cashierUrl = extras["cashier_url"] ?: ""
        if (cashierUrl.isNotEmpty()) {
            val qrText = extras["qr_text"] ?: ""
            // qr_text is URL-encoded and appended as an extra query parameter only when present.
            val qrParam = if (qrText.isNotEmpty()) "&qr_text=" + Uri.encode(qrText) else ""
            val url = client.resolveUrl(cashierUrl) + qrParam
            activity.runOnUiThread { activity.openQrCashier(url, order) }
            return pollOrder(client, orderId, productId, true)
        }
        // No known payment surface in the extras, so the order is only polled.
        return pollOrder(client, orderId, productId, false)
    }

    suspend fun createLocalOrder(productId: String): PurchaseResult {
        // Goes through the activity's own payment gateway using the "qr" channel. An error message
        // becomes the result code, with "CREATE_ORDER_FAILED" when the message is null or blank.
        val result = activity.paymentGateway.createOrder(productId, activity.getOrCreateDeviceId(), "qr")
        val error = result.exceptionOrNull()
        if (error != null) {
            Log.w("STEPVIEW", "local createOrder failed for $productId: ${error.message}")
            val code = error.message?.takeIf { !it.isBlank() } ?: "CREATE_ORDER_FAILED"
            return PurchaseResult(PurchaseStatus.FAILED, "free", "", code, PurchaseStage.CREATE_ORDER)
        }
        val order = result.getOrThrow()
        // The status is checked once, right after creation, with no polling; anything but "paid",
        // including a failed lookup, returns the cached plan as unsuccessful.
        val status = activity.paymentGateway.getOrder(order.orderId).getOrNull()
        if (status == null || status.status != "paid") {
            return purchaseResult(false, activity.entitlementManager.cached().plan, productId, true)
        }
        // Entitlements are refreshed before the result is built, so the page sees the paid plan
        // right away.
        activity.entitlementManager.refresh(activity.getOrCreateDeviceId())
        return purchaseResult(true, status.plan, productId, true)
    }

    // 轮询订单状态：最多 12 次，每次间隔 1 秒
    suspend fun pollOrder(client: BillingClient, orderId: String, productId: String, launched: Boolean): PurchaseResult {
        // Checks the order up to 12 times. A failed lookup counts as not paid, and the first
        // "paid" status refreshes entitlements and returns at once.
        for (attempt in 0 until 12) {
            val status = client.getOrder(orderId).getOrNull()
            if (status != null && status.status == "paid") {
                activity.entitlementManager.refresh(activity.getOrCreateDeviceId())
                return purchaseResult(true, status.plan, productId, launched)
            }
            // The pause is skipped after the last attempt, so a full wait is 11 seconds plus
            // request time.
            if (attempt < 11) {
                delay(1000L)
            }
        }
        // A timeout is reported as unsuccessful with whatever plan the entitlement cache already
        // holds.
        return purchaseResult(false, activity.entitlementManager.cached().plan, productId, launched)
    }

    // === Web UI Measure Bridge ===

    @JavascriptInterface
    fun measureAttributePoints(points: DoubleArray, meshCount: Int): String {
        // A handle of 0 means no measurement model is loaded. That case, a non-positive meshCount
        // and any engine exception all return "{}".
        val ref = activity.measureHandle
        if (ref == 0L || meshCount <= 0) return "{}"
        return try {
            // runBlocking holds the bridge thread until the engine answers, which makes the call
            // synchronous for JavaScript.
            val result = kotlinx.coroutines.runBlocking {
                activity.measAttributePoints(ref, points, meshCount)
            }
            result.toString()
        } catch (e: Exception) {
            "{}"
        }
    }

    @JavascriptInterface
    fun measureMeta(): String {
        val meta = org.json.JSONObject()
        // A missing SHA-256 becomes JSON null rather than dropping the key, so the page always
        // sees the same fields.
        meta.put("sha256", activity.modelSha256 ?: org.json.JSONObject.NULL)
        meta.put("name", activity.modelName)
        meta.put("unit", activity.modelUnit)
        meta.put("unitSource", activity.unitSource)
        meta.put("bytes", activity.modelBytes)
        return meta.toString()
    }

    @JavascriptInterface
    fun measureReady(): String {
        val result = org.json.JSONObject()
        // "ready" means a model handle exists, while "available" means the engine library loaded;
        // both are needed before measuring.
        result.put("ready", activity.measureHandle != 0L)
        result.put("available", MeasurementEngine.loaded)
        return result.toString()
    }

    @JavascriptInterface
    fun measureStats(): String {
        val ref = activity.measureHandle
        if (ref == 0L) return "{}"
        return try {
            kotlinx.coroutines.runBlocking { activity.measStats(ref) }.toString()
        } catch (e: Exception) { "{}" }
    }

    @JavascriptInterface
    fun measureTree(): String {
        val ref = activity.measureHandle
        if (ref == 0L) return "{}"
        return try {
            kotlinx.coroutines.runBlocking { activity.measTree(ref) }.toString()
        } catch (e: Exception) { "{}" }
    }

    // === Measure Preflight Bridge ===

    @JavascriptInterface
    fun measureBudget(fileSize: Long, parts: Int, estimatedTris: Long): String {
        // File size is compared in MiB, and the first matching tier wins: any one limit over its
        // high threshold makes the risk "high".
        val mb = fileSize / (1024.0 * 1024.0)
        val risk = when {
            mb > 50.0 || parts > 6000 || estimatedTris > 8_000_000 -> "high"
            mb > 30.0 || parts > 3000 || estimatedTris > 3_000_000 -> "medium"
            else -> "low"
        }
        // A rough time estimate. For example, 1000 parts, 2,000,000 triangles and 40 MiB give
        // 60,000 + 100,000 + 7,200 = 167,200 ms, and since 40 MiB is over 30, the risk is
        // "medium".
        val rawEstimate = parts * 60L + (estimatedTris / 20L) + (fileSize / (1024L * 1024L)) * 180L
        // A 500 ms floor: 2 parts, 1000 triangles and 1 MiB estimate 120 + 50 + 180 = 350, which
        // is raised to 500.
        val estimateMs = maxOf(rawEstimate, 500L)
        // Only medium and high risk carry a user-facing hint; low risk returns an empty hint.
        val hint = when (risk) {
            "high" -> "模型较大（超过 50 MiB / 6000 个零件 / 800 万三角形），打开可能卡顿甚至失败，建议精简后再导入"
            "medium" -> "模型较大，首次解析可能需要等待，已启用进度提示"
            else -> ""
        }
        return JSONObject()
            .put("riskLevel", risk)
            .put("estimateMs", estimateMs)
            .put("bytes", fileSize)
            .put("parts", parts)
            .put("tris", estimatedTris)
            .put("hint", hint)
            .toString()
    }

    // === Exact Measure Bridge（基于 B-Rep 精确测量）===

    @JavascriptInterface
    fun measureExact(op: String, optionsJson: String): String {
        // Dispatches an exact B-Rep measurement by op name, then stamps the result with precision,
        // source, unit and model identity. Bad optionsJson or any engine exception yields the same
        // ENGINE_ERROR object as an empty result.
        return try {
            val options = JSONObject(optionsJson)
            val ref = activity.measureHandle
            // radius, angle and distance take only the options, while the other ops also use the
            // current measurement handle. An unknown op yields an empty object and so ends as
            // ENGINE_ERROR.
            val value = when (op) {
                "pointface" -> kotlinx.coroutines.runBlocking { activity.measPointFace(ref, options) }
                "faceface" -> kotlinx.coroutines.runBlocking { activity.measFaceFace(ref, options) }
                "edgeedge" -> kotlinx.coroutines.runBlocking { activity.measEdgeEdge(ref, options) }
                "edgepoint" -> kotlinx.coroutines.runBlocking { activity.measEdgePoint(ref, options) }
                "radius" -> kotlinx.coroutines.runBlocking { activity.measRadius(options) }
                "angle" -> kotlinx.coroutines.runBlocking { activity.measAngle(options) }
                "distance" -> kotlinx.coroutines.runBlocking { activity.measDistance(options) }
                "properties" -> kotlinx.coroutines.runBlocking { activity.measProperties(ref) }
                else -> JSONObject()
            }
            // 结果为空时按 ENGINE_ERROR 返回
            if (value.length() == 0) {
                return JSONObject()
                    .put("error", "ENGINE_ERROR")
                    .put("precision", "unavailable")
                    .put("unit", activity.modelUnit)
                    .toString()
            }
            // The unit only labels the result: a non-blank "unit" in the options wins, and a blank
            // or missing one falls back to the model unit.
            val reqUnit = if (options.has("unit")) {
                options.optString("unit").ifBlank { activity.modelUnit }
            } else activity.modelUnit
            val sha256 = activity.modelSha256
            // Internal engine failures collapse to the single code ENGINE_ERROR, while any other
            // error code passes through unchanged.
            if (value.has("error")) {
                val errCode = value.optString("error")
                val outCode = when (errCode) {
                    "ENGINE_ERROR", "MEASURE_FAILED", "BAD_HANDLE", "NO_SOURCE" -> "ENGINE_ERROR"
                    else -> value.optString("error")
                }
                value.put("error", outCode)
                value.put("precision", "unavailable")
                value.put("unit", reqUnit)
                value.put("source", "occt")
                if (sha256 != null) value.put("modelSha256", sha256)
            } else {
                // Success results always carry modelSha256, JSON null when unknown, plus a nested
                // model block describing the source file.
                value.put("precision", "exact_brep")
                value.put("source", "occt")
                value.put("unit", reqUnit)
                if (sha256 != null) value.put("modelSha256", sha256) else value.put("modelSha256", JSONObject.NULL)
                value.put("model", JSONObject()
                    .put("fileName", activity.modelName)
                    .put("sha256", sha256 ?: JSONObject.NULL)
                    .put("unit", reqUnit)
                    .put("unitSource", activity.unitSource)
                    .put("source", "step"))
                // 将结果中的 id 字段汇总到 object
                val obj = JSONObject()
                // Whatever part, face, edge or ref ids the engine returned are copied into
                // "object", which is added only when at least one id is present.
                for (k in listOf("partId","partIdA","partIdB","faceId","faceIdA","faceIdB","edgeId","edgeIdA","edgeIdB","ref")) {
                    if (value.has(k)) obj.put(k, value.getString(k))
                }
                if (obj.length() > 0) value.put("object", obj)
            }
            value.toString()
        } catch (e: Exception) {
            JSONObject()
                .put("error", "ENGINE_ERROR")
                .put("precision", "unavailable")
                .put("unit", activity.modelUnit)
                .toString()
        }
    }

}
