package unnamed

import kotlin.coroutines.CoroutineContext

/** An engine with its cached clients and its coroutine context. */
class ClientEngine(val clientCache: Map<Any?, Any?>, val coroutineContext: CoroutineContext)
