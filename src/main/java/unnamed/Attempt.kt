/*
 * Declares an abstract suspending step that carries a fixed context, a coroutine context and a
 * replaceable subject.
 */
package unnamed

import kotlin.coroutines.CoroutineContext

abstract class Attempt(val context: Any) {
    abstract val pipeline: CoroutineContext
    abstract var subject: Any

    abstract suspend fun proceedWith(subject: Any): Any

    abstract suspend fun startWith(subject: Any): Any

    abstract suspend fun proceed(): Any
}
