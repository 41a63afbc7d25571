/*
 * Runs a list of suspend interceptors in order over a shared subject, passing this chain as
 * receiver so an interceptor can continue it or swap the subject. The index field is the cursor
 * for the next interceptor and becomes -1 once the list is exhausted, after which proceed just
 * returns the subject.
 */
package unnamed

import kotlin.coroutines.CoroutineContext

class InterceptorChain(
    ctx: Any,
    interceptors: List<suspend Attempt.(Any) -> Unit>,
    subject: Any,
    pipeline: CoroutineContext
) : Attempt(ctx) {
    override val pipeline: CoroutineContext = pipeline
    val interceptors: List<suspend Attempt.(Any) -> Unit> = interceptors
    override var subject: Any = subject
    var index: Int = 0

    /**
     * Restarts the chain with a new [subject] and executes it.
     *
     * @return [subject]
     */
    public suspend override fun proceedWith(subject: Any): Any {
        index = 0
        this.subject = subject
        return proceed()
    }

    /**
     * Replaces the [subject] and continues from the current interceptor.
     */
    suspend override fun startWith(subject: Any): Any {
        this.subject = subject
        return proceed()
    }

    /**
     * A negative index means the chain already finished, so no interceptor runs again until
     * proceedWith resets it.
     */
    suspend override fun proceed(): Any {
        when {
            index < 0 -> {
                return subject
            }
            index >= interceptors.size -> {
                index = -1
                return subject
            }
        }
        return runInterceptors()
    }

    suspend fun runInterceptors(): Any {
        while (true) {
            val current = index
            if (current == -1) {
                return subject
            }
            if (current >= interceptors.size) {
                index = -1
                return subject
            }
            val interceptor = interceptors[current]
            // Advancing before the call lets an interceptor that calls proceed itself run the rest
            // of the list; on return index is -1 and the loop stops.
            index = current + 1
            interceptor.invoke(this, subject)
        }
    }
}
