/*
 * Calls the activity's sign-in client with the email and password and turns the Result into JSON.
 * The JSON carries an ok flag plus either the user or an error message, and is passed to
 * window.onSupabaseResult in the WebView.
 */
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
        val error = result.exceptionOrNull()
        val user = result.getOrNull()
        var json = JSONObject()
        if (error == null) {
            // The activity hears of the user change before the page is told of success.
            activity.notifyUserChanged()
            json = json.put("ok", true)
            if (mode == 0) {
                // Sign-in expects a user on success, while sign-up falls back to an empty id and
                // email when none comes back.
                json = json.put("user", JSONObject().put("id", user!!.id).put("email", user.email ?: ""))
            } else {
                json = json.put("user", JSONObject().put("id", user?.id ?: "").put("email", user?.email ?: ""))
            }
        } else {
            json = json.put("ok", false)
            // A missing error message gets a default text that depends on the mode.
            json = json.put("error", error.message ?: (if (mode == 0) "supabase sign-in failed" else "supabase sign-up failed"))
        }
        activity.webView.evaluateJavascript("window.onSupabaseResult($json);", null)
    }
}
