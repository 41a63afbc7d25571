/*
 * Logs in by email (mode 0) or registers by phone (any other mode) through the activity's auth
 * manager, then reports the outcome to the web page through a JavaScript callback. Both paths
 * first call retryPaymentBackend. If it returns false, no auth call is made and the page receives
 * ok false with a fixed error message. On success, the account is rebound, entitlements are
 * refreshed for the device id and pushed, and user-change notification runs before the JSON
 * payload is built.
 */
package unnamed

import com.priravia.MainActivity
import org.json.JSONObject

class AuthActionSuspend(
    private val mode: Int,
    private val activity: MainActivity,
    private val account: String,
    private val secret: String,
    private val extra: String? = null,
) {
    suspend fun run() {
        // Only 0 selects email login; any other value, such as 1 or -1, selects phone
        // registration.
        if (mode == 0) loginWithEmail() else registerWithPhone()
    }

    private suspend fun loginWithEmail() {
        val ok = activity.retryPaymentBackend()
        val result = if (ok) {
            activity.authManager.loginWithEmail(account, secret)
        } else {
            Result.failure(RuntimeException("服务器未连接"))
        }
        // Entitlements are cleared and the trial license reset before rebinding, so the previous
        // account's state is dropped before the refresh; registration skips both resets.
        val payload = result.fold(
            onSuccess = { user: UserInfo ->
                activity.entitlementManager.clear()
                activity.trialLicenseManager.reset()
                activity.rebindAccount()
                val ent = activity.entitlementManager.refresh(activity.getOrCreateDeviceId())
                activity.pushEntitlement(activity.resolveEntitlement(ent))
                activity.notifyUserChanged()
                JSONObject().put("ok", true).put("user", JSONObject().put("id", user.id).put("email", user.email))
            },
            onFailure = { e: Throwable ->
                JSONObject().put("ok", false).put("error", e.message ?: "BAD_CODE_OR_EXPIRED")
            },
        )
        // A failure whose message is null reaches the page as BAD_CODE_OR_EXPIRED.
        Strings.evaluateJs("window.onEmailLoginResult(", payload, ");", activity.webView, null)
    }

    private suspend fun registerWithPhone() {
        val ok = activity.retryPaymentBackend()
        if (!ok) {
            // The early return means registerWithPhone is never called when the backend retry
            // fails.
            Strings.evaluateJs("window.onRegisterResult(", JSONObject().put("ok", false).put("error", "服务器未连接"), ");", activity.webView, null)
            return
        }
        // A blank referral is sent as null
        val referral = if (extra != null && !StringUtils.isBlank(extra)) extra else null
        val result = activity.authManager.registerWithPhone(account, secret, referral)
        // The user object carries phone rather than email, and a null failure message becomes
        // "register failed".
        val payload = result.fold(
            onSuccess = { user: UserInfo ->
                activity.rebindAccount()
                val ent = activity.entitlementManager.refresh(activity.getOrCreateDeviceId())
                activity.pushEntitlement(activity.resolveEntitlement(ent))
                activity.notifyUserChanged()
                JSONObject().put("ok", true).put("user", JSONObject().put("id", user.id).put("phone", user.phone))
            },
            onFailure = { e: Throwable ->
                JSONObject().put("ok", false).put("error", e.message ?: "register failed")
            },
        )
        Strings.evaluateJs("window.onRegisterResult(", payload, ");", activity.webView, null)
    }
}
