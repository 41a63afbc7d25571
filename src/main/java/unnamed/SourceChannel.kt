/*
 * isClosed forwards to isClosedForRead, so a channel closed with bytes still unread reports false
 * until they are read.
 */
package unnamed

import kotlinx.io.Source

/**
 * A readable byte channel over a buffer.
 */
interface SourceChannel {
    /** The cause the channel was closed with, or null while open. */
    fun closedCause(): Throwable?

    /** The buffered bytes. */
    fun readBuffer(): Source

    /** Cancels the channel with the cause. */
    fun cancel(cause: Throwable)

    /** True once the channel is closed and every buffered byte is read. */
    fun isClosedForRead(): Boolean

    /** Waits until length bytes are buffered; false when the source ended first. */
    suspend fun awaitContent(length: Int): Boolean

    val isClosed: Boolean
        get() = isClosedForRead()
}
