/*
 * Carries the listener and session state for the failure step; completion is not kept.
 */
package unnamed

class SessionRefreshFailure(val listener: SessionListener, val state: SessionState, completion: Any?)
