/*
 * Holds two suspend helpers: one waits until late in a session's lifetime and then asks the
 * listener to refresh it, passing call, success and failure objects. The other probes the payment
 * backend off the main thread and, if reachable, installs the client, marks auth connected and
 * restores any saved token before refreshing entitlement.
 */
package unnamed

import android.util.Log
import com.priravia.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.toDuration

@OptIn(ExperimentalTime::class)
suspend fun refreshSessionIfNeeded(refreshNeeded: Boolean, listener: SessionListener, state: SessionState, source: SessionSource) {
    if (refreshNeeded) {
        val expiresIn = state.expiresIn.toDuration(DurationUnit.SECONDS)
        // refresh once 80% of the session lifetime has passed
        val refreshAt = state.expiresAt + -expiresIn + expiresIn * 0.8
        // If refreshAt is already past, the delay is negative and delay returns at once.
        val refreshDelay = refreshAt - Clock.System.now()
        val logger = SessionLogging.logger
        val minLevel = logger.level ?: LogDefaults.level
        if (LogLevel.DEBUG >= minLevel) {
            logger.log(LogLevel.DEBUG, null, "Refreshing session in $refreshDelay.")
        }
        delay(refreshDelay)
    }
    // Reached whether or not refreshNeeded is true; when false the refresh starts without waiting.
    listener.refresh(
        SessionRefreshCall(listener, state, null),
        SessionRefreshSuccess(listener, state, source, null),
        SessionRefreshFailure(listener, state, null)
    )
}

suspend fun MainActivity.connectPaymentBackend() {
    val gw = BillingClient()
    val reachable = withContext(Dispatchers.IO) {
        gw.checkHealth()
    }
    // When unreachable, paymentGateway and the entitlement gateway are left unchanged, but
    // listeners are still notified.
    if (!reachable) {
        Log.d("STEPVIEW", "payment backend unreachable, staying on MOCK")
        notifyUserChanged()
        return
    }
    this.paymentGateway = gw
    entitlementManager.gateway = gw
    authManager.connected = true
    Log.d("STEPVIEW", "payment backend connected (http)")
    val token = authManager.getToken()
    // An empty stored token counts as not logged in, so no entitlement refresh is made.
    if (token != null && token.isNotEmpty()) {
        gw.authToken = token
        Log.d("STEPVIEW", "logged-in token restored, refresh entitlement")
        val ent = entitlementManager.refresh(getOrCreateDeviceId())
        pushEntitlement(resolveEntitlement(ent))
    }
    notifyUserChanged()
}
