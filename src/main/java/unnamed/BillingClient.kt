/*
 * Wraps the billing and token HTTP endpoints and turns their JSON replies into typed results. Each
 * suspend method calls ApiClient with baseUrl and the current authToken, and unwraps the reply
 * with getOrThrow inside runCatching. Any request failure or missing required JSON field therefore
 * comes back as a failed Result rather than a thrown exception. The companion parsers share field
 * mapping between orders, restore and trial replies. authToken is mutable shared state read on
 * every call except the health check, so set it before the calls that should carry it.
 */
package unnamed

import org.json.JSONObject

/**
 * HTTP billing client.
 */
class BillingClient : BillingApi {

    /**
     * Read once at construction, so changing the system property later does not affect an existing
     * instance.
     */
    val baseUrl = System.getProperty("stepview.api.base", "https://api.example")
    var authToken: String? = null

    override suspend fun createOrder(
        productId: String,
        deviceId: String,
        paymentSurface: String
    ): Result<CheckoutSession> = runCatching {
        val body = mapOf(
            "channel" to "",
            "product_id" to productId,
            "device_id" to deviceId,
            "catalog_version" to "202610",
            "payment_surface" to paymentSurface
        )
        // getOrThrow rethrows a failed request inside runCatching, and getString("order_id") below
        // throws if the reply lacks it, so either case fails the whole call.
        val json = ApiClient.post(baseUrl, "/api/orders", body, authToken).getOrThrow()
        // Copy every pay_params entry as a string; no object means no parameters.
        val payParamsJson = json.optJSONObject("pay_params")
        val payParams: Map<String, String> = if (payParamsJson != null) {
            buildMap {
                val keys = payParamsJson.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    put(key, payParamsJson.getString(key))
                }
            }
        } else {
            emptyMap()
        }
        CheckoutSession(
            orderId = json.getString("order_id"),
            channel = json.optString("channel", ""),
            extras = payParams,
            trial = json.optBoolean("trial", false)
        )
    }

    override suspend fun getOrder(orderId: String): Result<Order> = runCatching {
        val json = ApiClient.get(baseUrl, "/api/orders/$orderId", authToken).getOrThrow()
        parseOrder(json)
    }

    override suspend fun getEntitlement(): Result<EntitlementResponse> = runCatching {
        val json = ApiClient.get(baseUrl, "/api/entitlement", authToken).getOrThrow()
        parseEntitlement(json)
    }

    override suspend fun restore(deviceId: String): Result<OrdersResult> = runCatching {
        val body = mapOf("device_id" to deviceId)
        val json = ApiClient.post(baseUrl, "/api/restore", body, authToken).getOrThrow()
        val ordersArr = json.optJSONArray("orders")
        // With no "orders" array the range is 0 until 0, so the list is empty and the !! below is
        // never reached.
        val orders = (0 until (ordersArr?.length() ?: 0)).map { i ->
            parseOrder(ordersArr!!.getJSONObject(i))
        }
        // Unlike orders, the entitlement object is required, and getJSONObject throws when it is
        // missing.
        val entJson = json.getJSONObject("entitlement")
        OrdersResult(orders, parseEntitlement(entJson))
    }

    suspend fun redeemCode(code: String): Result<TokenBalance> = runCatching {
        val body = mapOf("code" to code)
        val json = ApiClient.post(baseUrl, "/api/tokens/redeem", body, authToken).getOrThrow()
        // Missing fields default to 0 instead of failing the call.
        TokenBalance(json.optInt("balance", 0), json.optInt("value", 0))
    }

    suspend fun getTokenBalance(): Result<Int> = runCatching {
        val json = ApiClient.get(baseUrl, "/api/tokens/balance", authToken).getOrThrow()
        json.optInt("balance", 0)
    }

    suspend fun unlockProduct(productId: String): Result<UnlockResult> = runCatching {
        val body = mapOf("product_id" to productId)
        val json = ApiClient.post(baseUrl, "/api/tokens/unlock", body, authToken).getOrThrow()
        UnlockResult(
            balance = json.optInt("balance", 0),
            plan = json.optString("plan", "free"),
            expiresAt = json.optLongOrNull("expires_at")
        )
    }

    suspend fun startTrial(deviceId: String): Result<EntitlementResponse> = runCatching {
        val body = mapOf("device_id" to deviceId)
        val json = ApiClient.post(baseUrl, "/api/trial/start", body, authToken).getOrThrow()
        val e = parseEntitlement(json)
        val trialDays = json.optInt("trial_days", 0)
        // Only a positive trial_days is kept: 7 stays 7, while 0, a negative value or an absent
        // field becomes null.
        e.copy(serverTime = e.serverTime, trialDays = if (trialDays > 0) trialDays else null)
    }

    suspend fun checkHealth(): Boolean {
        // Sent without the token; a failed request or a missing "ok" field both read as false.
        val result = ApiClient.get(baseUrl, "/api/health", null)
        return result.getOrNull()?.optBoolean("ok", false) ?: false
    }

    fun resolveUrl(url: String): String {
        if (url.startsWith("http://") || url.startsWith("https://")) return url
        val base = baseUrl.trimEnd('/')
        return "$base/${url.trimStart('/')}"
    }

    companion object {
        /**
         * Returns null for an absent key or a JSON null, so a missing timestamp is not read as 0.
         */
        private fun JSONObject.optLongOrNull(name: String): Long? =
            if (has(name) && !isNull(name)) getLong(name) else null

        /**
         * The plan falls back to "free" when the reply omits it.
         */
        fun parseEntitlement(json: JSONObject): EntitlementResponse = EntitlementResponse(
            plan = json.optString("plan", "free"),
            trialEnd = json.optLongOrNull("trial_end"),
            expiresAt = json.optLongOrNull("expires_at"),
            serverTime = json.optLongOrNull("server_time")
        )

        /**
         * optString is used here, so a missing order_id does not throw, unlike in createOrder.
         */
        fun parseOrder(json: JSONObject): Order = Order(
            orderId = json.optString("order_id"),
            status = json.optString("status", "created"),
            plan = json.optString("plan", "free"),
            trialEnd = json.optLongOrNull("trial_end"),
            expiresAt = json.optLongOrNull("expires_at")
        )
    }
}
