/*
 * Each account call posts a JSON body through ApiClient without a token. The sign-in and
 * registration calls pass the reply to signedIn, which parses it and writes the token and user
 * fields to prefs before the Result reaches the caller. isLoggedIn needs both a stored user id and
 * a non-empty token, and logout removes all five keys that signedIn writes, so the two states stay
 * consistent. connected is only held here; nothing in this class reads or changes it after
 * construction.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * The app's account: the signed-in user and session token kept in preferences, and the backend's
 * account calls (codes, e-mail/phone/invite/password sign-in, registration).
 */
class AuthManager(context: Context) {

    val prefs: SharedPreferences = context.getSharedPreferences("stepview_auth", Context.MODE_PRIVATE)

    /** True once /api/health answered and the HTTP gateway is in use; kept in memory only. */
    @Volatile var connected: Boolean = false

    /**
     * A JVM system property of that name replaces the default base address; ApiClient strips any
     * trailing slash from it.
     */
    val baseUrl: String = System.getProperty("stepview.api.base", "https://api.example")

    /**
     * contains is checked first because getLong can't tell a stored 0 from a missing key: with no
     * key the result is null, and a stored 0 gives 0.
     */
    fun getUserId(): Long? = if (prefs.contains("user_id")) prefs.getLong("user_id", 0L) else null

    fun getToken(): String? = prefs.getString("token", null)

    /**
     * Both parts are required: a stored id with an empty or missing token still counts as signed
     * out.
     */
    fun isLoggedIn(): Boolean = getUserId() != null && !getToken().isNullOrEmpty()

    /**
     * The code-sending calls return the raw reply and store nothing.
     */
    suspend fun sendCode(phone: String): Result<JSONObject> =
        ApiClient.post(baseUrl, "/api/auth/send-code", mapOf("phone" to phone), null)

    suspend fun sendEmailCode(email: String): Result<JSONObject> =
        ApiClient.post(baseUrl, "/api/auth/email/send-code", mapOf("email" to email), null)

    suspend fun loginWithEmail(email: String, code: String): Result<UserInfo> =
        signedIn(ApiClient.post(baseUrl, "/api/auth/email/login", mapOf("email" to email, "code" to code), null))

    suspend fun registerWithPhone(phone: String, code: String, referral: String?): Result<UserInfo> =
        signedIn(ApiClient.post(baseUrl, "/api/auth/register", mapOf("phone" to phone, "code" to code, "referral" to referral), null))

    /** Phone registration that also carries an invite code. */
    suspend fun registerInvite(phone: String, code: String, inviteCode: String, referral: String?): Result<UserInfo> =
        signedIn(
            ApiClient.post(
                baseUrl,
                "/api/auth/register",
                mapOf("phone" to phone, "code" to code, "referral" to referral, "invite_code" to inviteCode),
                null
            )
        )

    suspend fun loginWithInvite(email: String, inviteCode: String): Result<UserInfo> =
        signedIn(ApiClient.post(baseUrl, "/api/auth/invite-login", mapOf("email" to email, "invite_code" to inviteCode), null))

    suspend fun loginWithPassword(account: String, password: String): Result<UserInfo> =
        signedIn(ApiClient.post(baseUrl, "/api/auth/login", mapOf("account" to account, "password" to password), null))

    /** Forgets the signed-in user and the session token. */
    fun logout() {
        // apply makes the removal visible to getToken and getUserId at once, while the disk write
        // finishes later.
        prefs.edit().remove("token").remove("user_id").remove("email").remove("phone").remove("username").apply()
    }

    /**
     * Reads {token, user{id, email, phone, username}} and stores it before returning, so the
     * callers' account rebinding and entitlement refresh already see the new session.
     */
    private fun signedIn(response: Result<JSONObject>): Result<UserInfo> = response.mapCatching { json ->
        val token = json.getString("token")
        val user = json.getJSONObject("user")
        val info = UserInfo(
            user.getLong("id"),
            user.text("phone"),
            user.text("username"),
            user.text("email")
        )
        // commit writes to disk before returning, unlike the apply in logout.
        prefs.edit()
            .putString("token", token)
            .putLong("user_id", info.id)
            .putString("phone", info.phone)
            .putString("username", info.username)
            .putString("email", info.email)
            .commit()
        info
    }

    // A missing or JSON-null field reads as "", as userJson expects.
    private fun JSONObject.text(key: String): String = if (isNull(key)) "" else optString(key, "")
}
