/*
 * get and post fix a 10-second timeout and pass their arguments to request. request moves to the
 * IO context, opens one connection per call and wraps every outcome in a Result through
 * runCatching. An optional field map becomes a UTF-8 JSON body, and a token, when present, becomes
 * a Bearer header. Callers such as AuthManager then map the JSONObject on success.
 */
package unnamed

import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * JSON over HTTP to the backend. A 2xx answer is the body as a JSONObject (an empty body is an
 * empty object); any other status fails with HttpException; a network error fails with itself.
 */
object ApiClient {

    /** Requests run here, off the caller's (main) thread. */
    val clientContext: CoroutineContext = Dispatchers.IO

    suspend fun get(baseUrl: String, path: String, token: String?): Result<JSONObject> =
        request("GET", baseUrl, path, null, token, 10_000)

    suspend fun post(baseUrl: String, path: String, body: Map<String, Any?>, token: String?): Result<JSONObject> =
        request("POST", baseUrl, path, body, token, 10_000)

    suspend fun request(
        method: String,
        baseUrl: String,
        path: String,
        fields: Map<String, Any?>?,
        token: String?,
        timeoutMs: Int
    ): Result<JSONObject> = withContext(clientContext) {
        runCatching {
            // trimEnd removes trailing slashes so that a path starting with a slash joins without
            // doubling: "base/" + "/api/x" gives "base/api/x".
            val conn = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                // The same limit applies to connecting and, separately, to each read.
                conn.connectTimeout = timeoutMs
                conn.readTimeout = timeoutMs
                conn.setRequestProperty("Accept", "application/json")
                // The header is left out without a token, as for the health check.
                if (!token.isNullOrEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer $token")
                }
                if (fields != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // The body is written before responseCode is read, because asking for the
                    // status sends the request and the output can't be written after that.
                    conn.outputStream.use { it.write(JSONObject(fields).toString().toByteArray(Charsets.UTF_8)) }
                }
                val code = conn.responseCode
                // errorStream can be null when the server sent no error body; the ?: "" below
                // turns that into empty text.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
                if (code !in 200..299) {
                    // The server's error code (e.g. TRIAL_USED) is kept in the message after "HTTP <code>".
                    val err = try {
                        val body = JSONObject(text)
                        // The first of error, code and message that holds a string wins:
                        // {"code":"TRIAL_USED","message":"x"} with status 403 gives the message
                        // "HTTP 403: TRIAL_USED".
                        listOf("error", "code", "message").firstNotNullOfOrNull { key -> body.opt(key) as? String }
                    } catch (e: Exception) {
                        // An error body that is not JSON, or that has none of those string keys,
                        // leaves just "HTTP <code>".
                        null
                    }
                    throw HttpException(code, "HTTP $code" + (err?.let { ": $it" } ?: ""))
                }
                // A 2xx body that is not a JSON object throws here, and runCatching turns it into
                // a failed Result.
                if (text.isBlank()) JSONObject() else JSONObject(text)
            } finally {
                // disconnect runs after the body is read and also when any step above throws.
                conn.disconnect()
            }
        }
    }
}
