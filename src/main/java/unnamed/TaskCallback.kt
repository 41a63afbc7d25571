package unnamed

/** On the parent's completion: a failure fails the child task, then the child completes. */
class TaskCallback(val task: ChildTask, val kind: Int) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        if (cause != null) task.finishWith(FailureState(cause, false))
        task.complete()
    }
}
