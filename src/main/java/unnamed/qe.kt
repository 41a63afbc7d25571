package unnamed

import java.io.IOException

object qe {
    /** Wraps a close cause for readers of the closed channel. */
    val h: (Throwable) -> Throwable = { IOException("Channel was closed", it) }
}
