package unnamed

/** A request in flight, with the task it runs under. */
interface Producer {
    var executionTask: TaskJob
}
