/*
 * Holds the wrapper that ClosedToken.wrapCause can apply; the original throwable is kept as the
 * cause.
 */
package unnamed

import java.io.IOException

object ChannelErrors {
    /** Wraps a close cause for readers of the closed channel. */
    val wrapCause: (Throwable) -> Throwable = { IOException("Channel was closed", it) }
}
