/*
 * Keeps the user's plan entitlement in memory and in private shared preferences, serving reads
 * from the in-memory copy first and the stored keys second. refresh, restore and purchase call the
 * billing gateway, store successful answers through save and then return cached(). Each reads
 * account_owner before the network call and drops the result if bindAccount changed the owner
 * meanwhile. A 401 failure clears all stored state and notifies onSessionInvalid.
 */
package unnamed

import android.content.Context

class EntitlementManager(context: Context, var gateway: BillingApi) {
    private val prefs = context.getSharedPreferences("stepview_entitlement", Context.MODE_PRIVATE)
    @Volatile private var current: Entitlement? = null
    var onSessionInvalid: SessionInvalidListener? = null

    fun isPro(): Boolean = cached().isPro

    fun cached(): Entitlement {
        // Allows five minutes of clock drift: if now plus 300,000 ms is still before the last
        // check (now 600,000 and last_checked 1,000,000 gives 900,000), the clock is taken to have
        // gone back, and a free entitlement is returned without being stored.
        val stored = System.currentTimeMillis() + 300_000
        val last = prefs.getLong("last_checked", 0)
        if (stored < last) {
            current = null
            return Entitlement("free", "clock-invalid", null, null, "clock-invalid", 0)
        }
        val existing = current
        // Later reads return this object until save or clear replaces it.
        if (existing != null) return existing
        val cachedEntitlement = Entitlement(
            plan = prefs.getString("plan", "free") ?: "free",
            status = prefs.getString("status", "none") ?: "none",
            trialEnd = if (prefs.contains("trial_end")) prefs.getLong("trial_end", 0) else null,
            expiresAt = if (prefs.contains("expires_at")) prefs.getLong("expires_at", 0) else null,
            source = "cache",
            lastChecked = prefs.getLong("last_checked", 0),
        )
        current = cachedEntitlement
        return cachedEntitlement
    }

    suspend fun refresh(deviceId: String): Entitlement {
        val expectedAccount = prefs.getString("account_owner", null)
        val result = gateway.getEntitlement()
        // The bound account may have changed while the request was running.
        if (prefs.getString("account_owner", null) != expectedAccount) return cached()
        result
            .onSuccess { save(it.toEntitlement()) }
            .onFailure { if (it is HttpException && it.code == 401) { clear(); onSessionInvalid?.invoke() } }
        return cached()
    }

    suspend fun restore(deviceId: String): Entitlement {
        val expectedAccount = prefs.getString("account_owner", null)
        val result = gateway.restore(deviceId)
        if (prefs.getString("account_owner", null) != expectedAccount) return cached()
        result
            .onSuccess { save(it.entitlement.toEntitlement()) }
            .onFailure { if (it is HttpException && it.code == 401) { clear(); onSessionInvalid?.invoke() } }
        return cached()
    }

    suspend fun purchase(accountId: String, priceId: String): Entitlement {
        val expectedAccount = prefs.getString("account_owner", null)
        // A failed order creation or lookup returns the current entitlement unchanged.
        val response = gateway.createOrder(priceId, accountId, "qr").getOrNull() ?: return cached()
        val order = gateway.getOrder(response.orderId).getOrNull() ?: return cached()
        if (prefs.getString("account_owner", null) != expectedAccount) return cached()
        if (order.status != "paid") return cached()
        // Only a paid order triggers a refresh, which stores the server's entitlement.
        return refresh(accountId)
    }

    fun bindAccount(accountId: Long?) {
        val owner = accountId?.toString() ?: "anonymous"
        if (prefs.getString("account_owner", null) != owner) {
            // clear() erases every key, account_owner included, so the new owner must be written
            // after it.
            clear()
            prefs.edit().putString("account_owner", owner).apply()
        }
    }

    fun clear() {
        current = null
        prefs.edit().clear().apply()
    }

    private fun EntitlementResponse.toEntitlement(): Entitlement =
        Entitlement(plan, "active", trialEnd, expiresAt, "remote", System.currentTimeMillis())

    /**
     * Unlike the refresh and restore paths, the caller chooses the source label stored with the
     * entitlement.
     */
    fun applyRemote(response: EntitlementResponse, source: String) {
        save(Entitlement(response.plan, "active", response.trialEnd, response.expiresAt, source, System.currentTimeMillis()))
    }

    private fun save(value: Entitlement) {
        current = value
        val editor = prefs.edit()
            .putString("plan", value.plan)
            .putString("status", value.status)
            .putLong("last_checked", value.lastChecked)
        // Absent dates are removed so cached() reads them back as null rather than as an older
        // value.
        if (value.trialEnd != null) editor.putLong("trial_end", value.trialEnd) else editor.remove("trial_end")
        if (value.expiresAt != null) editor.putLong("expires_at", value.expiresAt) else editor.remove("expires_at")
        editor.apply()
    }
}
