/*
 * Wraps a client's pool and dispatcher behind two one-method interfaces, so callers can clear idle
 * connections or reach the call executor.
 */
package unnamed

import java.util.concurrent.ExecutorService

/** A cached client: its connection pool and dispatcher. */
class CachedClient(val connectionPool: Pool, val dispatcher: Dispatcher) {
    interface Pool {
        /** Closes every idle connection. */
        fun evictAll()
    }

    interface Dispatcher {
        /** The executor the client's calls run on. */
        fun executorService(): ExecutorService
    }
}
