/*
 * Process-wide set, wrapped for synchronized access, in which markLoaded records each Auth; adding
 * the same one twice leaves a single entry.
 */
package unnamed

object LoadedSessions {
    /** Plugins whose stored session has been loaded. */
    val loaded: MutableSet<Auth> = java.util.Collections.synchronizedSet(mutableSetOf())

    fun markLoaded(session: Auth) {
        loaded.add(session)
    }
}
