/*
 * Interface requiring a readable and writable executionTask property of type TaskJob.
 */
package unnamed

interface Producer {
    var executionTask: TaskJob
}
