package unnamed

/** The auth plugin over a session store; d is its configuration. */
class s5(val d: Config, val store: SessionStore) : z4 {
    class Config(val k: Boolean)

    /** Loads the stored session; true when one was found. */
    suspend fun l(autoRefresh: Boolean, updateStatus: Boolean): Any = store.load() != null
}
