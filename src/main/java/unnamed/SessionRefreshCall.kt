/*
 * Carries the listener and session state for the refresh call; completion is not kept.
 */
package unnamed

class SessionRefreshCall(val listener: SessionListener, val state: SessionState, completion: Any?)
