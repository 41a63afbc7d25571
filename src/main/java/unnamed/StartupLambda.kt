/*
 * Captures the store, session source and listener, and passes them to AuthFlows.start when
 * invoked.
 */
package unnamed

class StartupLambda(
    private val store: SessionStore,
    private val sessionSource: SessionSource,
    private val listener: SessionListener
) {
    public suspend fun invoke() {
        AuthFlows.start(store, sessionSource, listener)
    }
}
