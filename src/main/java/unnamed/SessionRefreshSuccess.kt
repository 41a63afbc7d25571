/*
 * Carries listener, session state and a SessionSource for the success step; completion is not
 * kept.
 */
package unnamed

class SessionRefreshSuccess(val listener: SessionListener, val state: SessionState, val source: SessionSource, completion: Any?)
