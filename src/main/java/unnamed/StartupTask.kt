/*
 * Coroutine body: invoked in a scope, it suspends on the activity's connectPaymentBackend and
 * finishes when that does; any exception propagates to the launching coroutine.
 */
package unnamed

import com.priravia.MainActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Launched from onCreate: the first connect to the payment backend, which also restores the
 * signed-in session's entitlement.
 */
class StartupTask(
    private val activity: MainActivity,
    private val completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.connectPaymentBackend()
    }
}
