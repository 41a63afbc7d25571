/*
 * Wraps BillingClient.checkHealth as a suspend function over a CoroutineScope, so it can be passed
 * wherever a coroutine block is expected.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Asks the payment backend's health endpoint whether it is reachable.
 */
class GatewayProbe(
    private val gateway: BillingClient,
    private val completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = gateway.checkHealth()
}
