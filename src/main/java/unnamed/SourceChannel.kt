package unnamed

import kotlinx.io.Source

/**
 * A readable byte channel over a buffer.
 */
interface SourceChannel {
    /** The cause the channel was closed with, or null while open. */
    fun a(): Throwable?

    /** The buffered bytes. */
    fun b(): Source

    /** Cancels the channel with the cause. */
    fun c(policy: Throwable)

    /** True once the channel is closed and every buffered byte is read. */
    fun d(): Boolean

    /** Waits until length bytes are buffered; false when the source ended first. */
    suspend fun e(length: Int): Boolean

    val isClosed: Boolean
        get() = d()
}
