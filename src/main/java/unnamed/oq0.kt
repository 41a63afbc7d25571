package unnamed

import kotlin.coroutines.CoroutineContext

/** An engine with its cached clients (h) and its coroutine context (f). */
class oq0(val h: Map<Any?, Any?>, val f: CoroutineContext)
