/*
 * Every instance has all members, but a kind-only instance has no context, so its asset, trial and
 * recent-file calls stop in requireNotNull, while sign-in needs only baseUrl, read from a system
 * property at construction. Preferences open lazily on first use and the file depends on kind, so
 * trial and recent-file data stay apart.
 */
package unnamed

import android.content.Context
import android.webkit.WebResourceResponse
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * One class for four small services, chosen by kind:
 * - 22: e-mail/password sign-in client of the backend's /auth/v1 service (signIn, signUp);
 * - the (context) constructor: serves the app's assets under /assets/;
 * - 24: the local trial flag (refresh, reset, markTrialUsed);
 * - 18: the recent-files list (list, add), kept in preferences across restarts.
 */
class TrialLicenseManager(val context: Context?, val kind: Int) : AssetHandler {

    constructor(kind: Int) : this(null, kind)

    constructor(context: Context) : this(context, ASSETS)

    // ── kind 22: sign-in client ─────────────────────────
    val baseUrl: String = System.getProperty("stepview.api.base", "https://api.example")

    /**
     * Posts email and password via ApiClient.post; a failed request stays a failure, and a reply
     * without a "user" object also becomes one, since getJSONObject throws inside mapCatching.
     */
    suspend fun signIn(email: String, password: String): Result<AuthUser?> =
        ApiClient.post(baseUrl, "/auth/v1/token?grant_type=password", mapOf("email" to email, "password" to password), null)
            .mapCatching { json -> toUser(json.getJSONObject("user")) }

    /** A sign-up that needs e-mail confirmation may come back without a user. */
    suspend fun signUp(email: String, password: String): Result<AuthUser?> =
        ApiClient.post(baseUrl, "/auth/v1/signup", mapOf("email" to email, "password" to password), null)
            .mapCatching { json -> json.optJSONObject("user")?.let { toUser(it) } }

    /**
     * Absent or JSON-null "email" becomes null rather than the text "null"; a missing "id" throws,
     * which mapCatching turns into a failure.
     */
    private fun toUser(user: JSONObject): AuthUser =
        AuthUser(user.getString("id"), if (user.isNull("email")) null else user.optString("email"))

    // ── /assets/ route ──────────────────────────────────
    override fun open(path: String): WebResourceResponse? {
        val mime = mimeOf(path)
        // Text-like types get utf-8 so the WebView decodes them as text; png, wasm and other
        // binary types get no encoding.
        val encoding = if (mime.startsWith("text/") || mime == "application/javascript" || mime == "application/json" || mime == "image/svg+xml") "utf-8" else null
        return try {
            WebResourceResponse(mime, encoding, requireNotNull(context).assets.open(path))
        } catch (e: IOException) {
            WebResourceResponse(mime, null, 404, "Not Found", emptyMap(), null)
        }
    }

    /**
     * Case-insensitive by extension: "Model.JSON" maps to application/json, and a name with no dot
     * gets an empty extension, so application/octet-stream.
     */
    private fun mimeOf(path: String): String =
        when (path.substringAfterLast('.', "").lowercase()) {
            "html", "htm" -> "text/html"
            "js", "mjs" -> "application/javascript"
            "css" -> "text/css"
            "json" -> "application/json"
            "wasm" -> "application/wasm"
            "svg" -> "image/svg+xml"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            else -> "application/octet-stream"
        }

    // ── kind 24: local trial flag ───────────────────────
    private val prefs by lazy {
        // Kind 18 opens the recent-files preference file; every other kind, the trial kind 24
        // included, opens the trial file.
        requireNotNull(context).getSharedPreferences(if (kind == RECENT_FILES) "stepview_recent" else "stepview_trial", Context.MODE_PRIVATE)
    }

    /** Whether this device has used its trial, as last read from preferences. */
    @Volatile var trialUsed: Boolean = false
        private set

    fun refresh() {
        trialUsed = prefs.getBoolean("trial_used", false)
    }

    /** A new sign-in starts from an unused trial; the server decides again on the next start. */
    fun reset() {
        prefs.edit().remove("trial_used").apply()
        trialUsed = false
    }

    fun markTrialUsed() {
        prefs.edit().putBoolean("trial_used", true).apply()
        trialUsed = true
    }

    // ── kind 18: recent files ───────────────────────────
    fun list(): JSONArray = try {
        // Stored text that is not a JSON array makes JSONArray throw; the catch turns it into an
        // empty list.
        JSONArray(prefs.getString("items", "[]") ?: "[]")
    } catch (e: Exception) {
        JSONArray()
    }

    /**
     * Puts a file at the front of the list: its name, its key (the content hash whose
     * stepcache/<key>.json holds the parsed model, or "sample") and its source ("sample", "upload",
     * "cache" ...). An earlier entry with the same key (or, without a key, the same name) is
     * replaced; the list keeps the newest 20.
     */
    @Synchronized
    fun add(name: String, key: String, source: String) {
        // @Synchronized keeps two adds on this instance from reading the same old list and losing
        // one entry.
        val old = list()
        val items = JSONArray()
        items.put(
            JSONObject()
                .put("name", name)
                .put("key", key)
                .put("source", source)
                .put("time", System.currentTimeMillis())
        )
        for (i in 0 until old.length()) {
            val item = old.optJSONObject(i) ?: continue
            // With a key, entries match by key; with an empty key, by name, so adding ("a.step",
            // "") drops any older entry named a.step.
            val same = if (key.isNotEmpty()) item.optString("key") == key else item.optString("name") == name
            // Old entries keep their order until 20 are held: with 20 old and no match, the new
            // one plus 19 old are kept and the oldest drops.
            if (!same && items.length() < MAX_RECENT) {
                items.put(item)
            }
        }
        prefs.edit().putString("items", items.toString()).apply()
    }

    companion object {
        private const val ASSETS = 0
        private const val RECENT_FILES = 18
        private const val MAX_RECENT = 20
    }
}
