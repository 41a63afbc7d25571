/*
 * onCompletion hands its argument straight back, and finishWith and complete do nothing.
 */
package unnamed

class ChildTask(parent: TaskJob) : TaskJob {
    override fun onCompletion(handler: Any): Any = handler

    fun finishWith(state: FailureState) {
    }

    fun complete() {
    }
}
