/*
 * Holds a CallSender as sender; the coroutine context argument is not stored.
 */
package unnamed

import kotlin.coroutines.CoroutineContext

class SendContext(val sender: CallSender, context: CoroutineContext)
