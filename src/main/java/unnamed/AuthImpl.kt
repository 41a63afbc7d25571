package unnamed

/** The auth plugin over a session store. */
class AuthImpl(val config: Config, val store: SessionStore) : Auth {
    class Config(val alwaysAutoRefresh: Boolean)

    /** Loads the stored session; true when one was found. */
    suspend fun loadFromStorage(autoRefresh: Boolean, updateStatus: Boolean): Any = store.load() != null
}
