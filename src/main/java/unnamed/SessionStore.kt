/*
 * load suspends and may give null in place of a SessionState.
 */
package unnamed

/** Where the signed-in session is kept between runs. */
interface SessionStore {
    suspend fun load(): SessionState?
}
