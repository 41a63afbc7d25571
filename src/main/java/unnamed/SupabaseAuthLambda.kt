package unnamed

import com.priravia.MainActivity
import org.json.JSONObject

// mode 0 signs in, any other mode signs up; the outcome is reported to the page
class SupabaseAuthLambda(
    private val mode: Int,
    private val activity: MainActivity,
    private val email: String,
    private val password: String
) {
    public suspend fun invoke() {
        val result = if (mode == 0) {
            activity.signInClient.signIn(email, password)
        } else {
            activity.signInClient.signUp(email, password)
        }
        val exceptionOrNull = result.exceptionOrNull()
        val user = result.getOrNull()
        var json = JSONObject()
        if (exceptionOrNull == null) {
            // Listeners are notified before the page receives the result.
            activity.notifyUserChanged()
            json = json.put("ok", true)
            if (mode == 0) {
                val userJson = JSONObject()
                // Sign-in success asserts a user is present; sign-up may yield none, so its id and
                // email fall back to empty strings.
                json = json.put("user", userJson.put("id", user!!.id).put("email", user.email ?: ""))
            } else {
                val userJson = JSONObject()
                json = json.put("user", userJson.put("id", user?.id ?: "").put("email", user?.email ?: ""))
            }
        } else {
            json = json.put("ok", false)
            // With no exception message, the fallback text names which operation failed.
            val message: String = exceptionOrNull.message ?: (if (mode == 0) "supabase sign-in failed" else "supabase sign-up failed")
            json = json.put("error", message)
        }
        // The JSON's string form is inserted directly as the script argument.
        activity.webView.evaluateJavascript("window.onSupabaseResult($json);", null)
    }
}
