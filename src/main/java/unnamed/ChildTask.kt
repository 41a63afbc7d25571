package unnamed

import kotlinx.coroutines.DisposableHandle

/**
 * A task under a parent task. complete() runs its handlers once, with the failure's cause when
 * finishWith recorded one.
 */
class ChildTask(val parent: TaskJob) : TaskJob {
    private val handlers = mutableListOf<(Throwable?) -> Unit>()
    var failure: FailureState? = null
    var completed = false

    override fun onCompletion(handler: Any): Any {
        @Suppress("UNCHECKED_CAST")
        val h = handler as (Throwable?) -> Unit
        synchronized(handlers) { handlers.add(h) }
        return DisposableHandle { synchronized(handlers) { handlers.remove(h) } }
    }

    fun finishWith(state: FailureState) {
        if (failure == null) failure = state
    }

    fun complete() {
        val toRun = synchronized(handlers) {
            if (completed) return
            completed = true
            handlers.toList()
        }
        toRun.forEach { it(failure?.cause) }
    }
}
