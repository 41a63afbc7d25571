/*
 * Exposes a RawSource as a SourceChannel by pulling bytes into one shared Buffer on demand.
 * awaitContent runs PendingWorkTask kind 3 in the channel's own context, which reads until enough
 * bytes are buffered or the source ends, and sets closeCause at the end. cancel closes the source,
 * cancels the job and records an IOException instead.
 */
package unnamed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.io.Buffer
import kotlinx.io.RawSource
import java.io.IOException
import kotlin.coroutines.CoroutineContext

class BufferedSourceChannel(
    val source: RawSource,
    context: CoroutineContext
) : SourceChannel {
    var closeCause: ClosedToken? = null
    val buffer = Buffer()
    /**
     * A child of the caller's Job, so cancelling or completing the channel ends only this job.
     */
    val job: CompletableJob = Job(context[Job])
    val context = context + job + CoroutineName("RawSourceChannel")

    override fun closedCause(): Throwable? {
        return closeCause?.wrapCause(ChannelErrors.wrapCause)
    }

    override fun readBuffer(): Buffer {
        return buffer
    }

    override fun cancel(cause: Throwable) {
        // A second cancel, or one after the source ended, does nothing.
        if (closeCause != null) return
        val cancellation = CancellationException(cause.message ?: "Channel was cancelled")
        cancellation.initCause(cause)
        job.cancel(cancellation)
        source.close()
        closeCause = ClosedToken(IOException(cause.message ?: "Channel was cancelled", cause))
    }

    override fun isClosedForRead(): Boolean {
        // Stays readable after closing until the buffered bytes are consumed.
        return closeCause != null && buffer.exhausted()
    }

    override suspend fun awaitContent(length: Int): Boolean {
        if (closeCause != null) return true
        // fills the buffer on the channel's own context
        withContext(context, PendingWorkTask(3, length, this))
        // Can be false when the source ended before length bytes arrived.
        return buffer.size >= length
    }
}
