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
    var closeCause: re? = null
    val buffer = Buffer()
    /**
     * Child of the caller's Job, so cancelling that parent also cancels the fill.
     */
    val job: CompletableJob = Job(context[Job])
    val context     = context + job + CoroutineName(
        "RawSourceChannel"
    )

    override fun a(): Throwable? {
        return closeCause?.a(qe.h)
    }

    override fun b(): Buffer {
        return buffer
    }

    override fun c(policy: Throwable) {
        // A second cancel, or one after the source ended, does nothing.
        if (closeCause != null) return
        val signer = CancellationException(policy.message ?: "Channel was cancelled")
        signer.initCause(policy)
        job.cancel(signer)
        source.close()
        closeCause = re(IOException(policy.message ?: "Channel was cancelled", policy))
    }

    override fun d(): Boolean {
        // Stays false while buffered bytes remain unread, even after close.
        return closeCause != null && buffer.exhausted()
    }

    override suspend fun e(length: Int): Boolean {
        if (closeCause != null) return true
        // fills the buffer on the channel's own context
        withContext(
            context,
            PendingWorkTask(
                3,
                length,
                this
            ),
        )
        // false means the source ended before length bytes arrived.
        return buffer.size >= length
    }
}
