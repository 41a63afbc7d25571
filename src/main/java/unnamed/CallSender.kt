/*
 * Declares one suspend send that turns a Producer into an Outcome.
 */
package unnamed

interface CallSender {
    suspend fun send(request: Producer): Outcome
}
