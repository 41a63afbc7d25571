/*
 * Calls one of two authManager methods chosen by variant, turns its Result into a JSON object with
 * an ok flag, and passes that to a page callback through Strings.evaluateJs on the activity's web
 * view.
 */
package unnamed

import com.priravia.MainActivity
import org.json.JSONObject

/**
 * Requests a verification code for [account] and reports the outcome to the page:
 * variant 0 sends a code through sendCode, any other variant sends an e-mail code.
 */
class SendCodeCoroutine(
    val activity: MainActivity,
    val account: String,
    val variant: Int
) {
    suspend operator fun invoke() {
        if (variant == 0) {
            // If retryPaymentBackend returns false, authManager is skipped and the page gets ok
            // false with a fixed message.
            val result = if (!activity.retryPaymentBackend()) {
                Result.failure(RuntimeException("服务器未连接"))
            } else {
                activity.authManager.sendCode(account)
            }
            val error = result.exceptionOrNull()
            val response = if (error == null) {
                // JSONObject.put returns the same object, so the backend's own JSON is sent with
                // ok set to true.
                result.getOrThrow().put("ok", true)
            } else {
                JSONObject()
                    .put("ok", false)
                    .put("error", error.message ?: "send failed")
            }
            Strings.evaluateJs(
                "window.onSendCodeResult(",
                response,
                ");",
                activity.webView,
                null
            )
        } else {
            val result = if (!activity.retryPaymentBackend()) {
                Result.failure(RuntimeException("服务器未连接"))
            } else {
                activity.authManager.sendEmailCode(account)
            }
            val error = result.exceptionOrNull()
            val response = if (error == null) {
                result.getOrThrow().put("ok", true)
            } else {
                JSONObject()
                    .put("ok", false)
                    .put("error", error.message ?: "EMAIL_SEND_FAILED")
            }
            Strings.evaluateJs(
                "window.onEmailCodeSent(",
                response,
                ");",
                activity.webView,
                null
            )
        }
    }
}
