package unnamed

/** A task that runs completion handlers; onCompletion returns a handle that removes the handler. */
interface TaskJob {
    fun onCompletion(handler: Any): Any
}
