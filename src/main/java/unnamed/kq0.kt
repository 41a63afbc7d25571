package unnamed

import java.util.concurrent.ExecutorService

/** A cached client: its connection pool (C) and dispatcher (a). */
class kq0(val C: Pool, val a: Dispatcher) {
    interface Pool {
        /** Closes every idle connection. */
        fun A()
    }

    interface Dispatcher {
        /** The executor the client's calls run on. */
        fun i(): ExecutorService
    }
}
