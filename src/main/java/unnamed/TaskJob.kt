/*
 * onCompletion registers a handler and returns an object for that registration.
 */
package unnamed

interface TaskJob {
    fun onCompletion(handler: Any): Any
}
