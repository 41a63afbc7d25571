/*
 * Each step object carries the same listener and SessionState, so implementations get both back in
 * every phase.
 */
package unnamed

/** Refreshes a session: the call, then the success or failure step. */
interface SessionListener {
    suspend fun refresh(call: SessionRefreshCall, onSuccess: SessionRefreshSuccess, onFailure: SessionRefreshFailure)
}
