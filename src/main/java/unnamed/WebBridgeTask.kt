/*
 * Runs the asynchronous work behind calls from the web page: a plain POST helper, product
 * purchase, trial claim and feedback submission. The three JsBridge extensions reach services and
 * state through the bridge's activity. Each one finishes by calling a window callback on the
 * WebView (onPurchaseResult, onTrialResult, onFeedbackResult) with a JSON object. Purchase and
 * some trial outcomes also show a toast and push the current entitlement to the page. Feedback
 * goes through ApiClient and falls back to an append-only local queue file.
 */
package unnamed

import android.os.Build
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

/**
 * WebBridge 的 JS 异步任务：发送请求、购买、试用领取、反馈提交。
 */
class WebBridgeTask internal constructor() {

    /**
     * 以 POST 方式发送请求，返回请求结果。
     */
    internal suspend fun postRequest(
        baseUrl: String,
        path: String,
        fields: Map<String, Any?>,
        token: String?,
        timeoutMs: Int
    ): Result<Any?> = ApiClient.request("POST", baseUrl, path, fields, token, timeoutMs)

    /**
     * 购买：有支付通道时走付费下单，否则本地下单；结果回传给网页。
     */
    internal suspend fun JsBridge.purchaseProduct(productId: String) {
        // A blank product id from the page falls back to a fixed default id.
        val pid = productId.ifBlank { "pro_month_202610" }
        // The safe cast yields null for any gateway that is not a BillingClient, and then the
        // order is created locally instead.
        val gateway = activity.paymentGateway as? BillingClient
        val result = if (gateway != null) createOrder(gateway, pid) else createLocalOrder(pid)
        val after = activity.entitlementManager.cached()
        val purchaseSuccess = result.status == PurchaseStatus.PAID
        when {
            // PENDING is checked first; since purchaseSuccess is false for it, the page still
            // receives ok=false alongside the pending toast.
            result.status == PurchaseStatus.PENDING -> toast("支付结果处理中，请稍后恢复购买")
            purchaseSuccess && result.plan == "trial" -> toast("试用权益已同步")
            purchaseSuccess -> toast("订阅成功（Pro）")
            else -> toast("开通失败，请重试")
        }
        // The entitlement is pushed whatever the outcome, so the page reflects the cached state
        // even after a failure.
        activity.pushEntitlement(after)
        val payload = JSONObject()
            .put("ok", purchaseSuccess)
            .put("plan", result.plan)
            .put("product_id", pid)
        // The error key is only present when the order result carries one.
        result.error?.let { payload.put("error", it) }
        // JSONObject's string form is a JSON object literal, so it can be spliced directly into
        // the JavaScript call.
        activity.webView.evaluateJavascript("window.onPurchaseResult($payload);", null)
    }

    /**
     * 领取专业试用；仅当会话令牌未变化时应用服务端权益，结果回传给网页。
     */
    internal suspend fun JsBridge.trial(authToken: String, client: BillingClient) {
        // The token must be set on the client before startTrial so the request is made for this
        // session.
        client.authToken = authToken
        val deviceId = activity.getOrCreateDeviceId()
        val response = client.startTrial(deviceId)
        response.onSuccess { entitlement ->
            if (activity.authManager.getToken() != authToken) return
            activity.entitlementManager.applyRemote(entitlement, "remote")
            val after = activity.currentEntitlement()
            activity.pushEntitlement(after)
            // When the server gives no day count, a generic message is shown and trial_days is
            // sent as JSON null.
            toast(entitlement.trialDays?.let { "已领取 $it 天专业试用" } ?: "专业试用已同步，有效期以账号权益为准")
            activity.webView.evaluateJavascript(
                "window.onTrialResult(" +
                    JSONObject()
                        .put("ok", true)
                        .put("plan", "trial")
                        .put("trialEnd", after.trialEnd ?: JSONObject.NULL)
                        .put("trial_days", entitlement.trialDays ?: JSONObject.NULL) +
                    ");",
                null
            )
        }.onFailure { ex ->
            val msg = ex.message.orEmpty()
            // Branch order matters: an HTTP 401 is handled before the message checks, and any
            // failure not matched below is reported as NETWORK_REQUIRED.
            when {
                (ex is HttpException && ex.code == 401) -> {
                    invalidateSession()
                    activity.webView.evaluateJavascript(
                        "window.onTrialResult({ok:false,error:'SESSION_INVALID'});",
                        null
                    )
                }

                msg.contains("VERIFIED_EMAIL_REQUIRED") -> {
                    activity.webView.evaluateJavascript(
                        "window.onTrialResult({ok:false,error:'VERIFIED_EMAIL_REQUIRED'});",
                        null
                    )
                }

                msg.contains("TRIAL_USED") || msg.contains("HTTP 409") -> {
                    // A used trial is recorded locally and the entitlement is re-pushed before the
                    // page is told.
                    activity.trialLicenseManager.markTrialUsed()
                    activity.pushEntitlement(activity.currentEntitlement())
                    activity.webView.evaluateJavascript(
                        "window.onTrialResult(" +
                            JSONObject().put("ok", false).put("error", "TRIAL_USED") +
                            ");",
                        null
                    )
                }

                else -> activity.webView.evaluateJavascript(
                    "window.onTrialResult(" +
                        JSONObject().put("ok", false).put("error", "NETWORK_REQUIRED") +
                        ");",
                    null
                )
            }
        }
    }

    /**
     * 提交反馈到服务端；未提交成功时写入本地队列。
     */
    internal suspend fun JsBridge.feedback(
        content: String,
        appVersion: String
    ) {
        val userId = activity.authManager.getUserId()
        // An insertion-ordered map; device model is capped at 64 characters and OS version at 32.
        val fields: LinkedHashMap<String, Any?> = linkedMapOf(
            "content" to content,
            "app_version" to appVersion,
            "channel_code" to "official",
            "device_model" to "${Build.MANUFACTURER} ${Build.MODEL}".take(64),
            "os_version" to "Android ${Build.VERSION.RELEASE}".take(32),
        )

        if (userId != null) {
            fields["user_id"] = userId
        }
        // file_size is sent only when positive.
        if (activity.fileSize > 0L) {
            fields["file_size"] = activity.fileSize
        }
        var serverOk = false
        // Without a connection no request is made, so serverOk stays false and the feedback is
        // queued.
        if (activity.authManager.connected) {
            val result = ApiClient.post(
                activity.authManager.baseUrl,
                "/api/feedback",
                fields,
                activity.authManager.getToken()
            )
            serverOk = result.isSuccess
        }
        if (!serverOk) {
            try {
                val dir = File(activity.filesDir, "feedback")
                dir.mkdirs()
                val payload = JSONObject()
                    .put("content", content)
                    .put("app_version", appVersion)
                    .put("channel_code", fields["channel_code"] ?: "official")
                    .put(
                        "device_model",
                        fields["device_model"]
                            ?: "${Build.MANUFACTURER} ${Build.MODEL}".take(64)
                    )
                    .put(
                        "os_version",
                        fields["os_version"] ?: "Android ${Build.VERSION.RELEASE}".take(32)
                    )
                    .put("file_size", fields["file_size"] ?: JSONObject.NULL)
                    .put("user_id", activity.authManager.getUserId() ?: JSONObject.NULL)
                    .put("created_at", System.currentTimeMillis() / 1000)

                // Opened in append mode, the file holds one JSON object per line; created_at is in
                // seconds.
                val queueFile = File(dir, "queue.jsonl")
                FileOutputStream(
                    queueFile,
                    true
                ).use { os -> os.write((payload.toString() + "\n").toByteArray(Charsets.UTF_8)) }
            } catch (e: Exception) {
                // A failed local write is only logged, and the page is still told ok=true with
                // queued=true.
                Log.d("STEPVIEW", "saveFeedbackLocal failed: ${e.message}")
            }
        }

        // ok is always true here; queued tells the page whether the server accepted the feedback
        // or it went to the local queue.
        val result = JSONObject()
            .put("ok", true)
            .put("queued", !serverOk)
        activity.webView.evaluateJavascript("window.onFeedbackResult($result);", null)
    }
}
