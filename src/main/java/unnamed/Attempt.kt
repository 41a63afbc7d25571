package unnamed

import kotlin.coroutines.CoroutineContext

/**
 * One run of a subject through a chain of interceptors, started for the given context.
 */
abstract class Attempt(val context: Any) {
    abstract val pipeline: CoroutineContext
    abstract var subject: Any

    abstract suspend fun proceedWith(subject: Any): Any

    abstract suspend fun startWith(subject: Any): Any

    abstract suspend fun proceed(): Any
}
