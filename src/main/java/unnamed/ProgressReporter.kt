/*
 * Functional interface, so a lambda can serve as one; ReadProgressListener is an implementation.
 */
package unnamed

/** Receives (bytes read, total bytes) while a stream is read. */
fun interface ProgressReporter {
    fun report(done: Long, total: Long)
}
