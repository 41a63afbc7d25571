package unnamed

object AuthFlows {
    /** Loads the stored session, if any, and schedules its refresh. */
    suspend fun start(store: SessionStore, source: SessionSource, listener: SessionListener) {
        val state = store.load() ?: return
        refreshSessionIfNeeded(true, listener, state, source)
    }
}
