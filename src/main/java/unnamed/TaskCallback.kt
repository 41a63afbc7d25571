/*
 * Built from a ChildTask and an int kind, keeping neither as a property.
 */
package unnamed

class TaskCallback(task: ChildTask, kind: Int)
