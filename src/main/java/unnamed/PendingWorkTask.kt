package unnamed

import com.priravia.engine.measure.MeasurementEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import java.io.EOFException
import java.io.File

/**
 * Runs one of several jobs chosen by kind; minLength is read only by kind 3.
 */
class PendingWorkTask(
    private val kind: Int,
    private val minLength: Int,
    private val input: Any?,
) : suspend (CoroutineScope) -> Any? {
    override suspend operator fun invoke(scope: CoroutineScope): Any? {
        return when (kind) {

            // waits until the channel holds at least one byte
            0 -> {
                val channel = input as SourceChannel
                // Kind 3 is what runs this fill when input is a BufferedSourceChannel.
                channel.awaitContent(1)
            }

            // hands the file's absolute path to the measurement engine
            1 -> {
                val file = input as File
                MeasurementEngine.open(file.absolutePath)
            }

            // waits for the job, then releases every cached entry, also on failure
            2 -> {
                val engine = input as ClientEngine
                val clientCache = engine.clientCache
                try {
                    engine.coroutineContext.job.join()
                } finally {
                    // Runs even when join throws or the coroutine is cancelled, so the entries are
                    // released either way.
                    for (entry in clientCache.entries) {
                        val client = entry.value as CachedClient
                        client.connectionPool.evictAll()
                        client.dispatcher.executorService().shutdown()
                    }
                }
            }

            // reads until minLength bytes are buffered; closes the channel once the source ends
            3 -> {
                val channel = input as BufferedSourceChannel
                val source = channel.source
                val buffer = channel.buffer
                var read = 0L
                // read starts at 0, so at least one read happens whenever the buffer is short;
                // -1 ends the loop.
                while (buffer.size < minLength && read >= 0L) {
                    read = try {
                        // Takes whatever is available, so the buffer may end up holding more than
                        // minLength bytes.
                        source.readAtMostTo(buffer, Long.MAX_VALUE)
                    } catch (_: EOFException) {
                        -1L
                    }
                }
                // Only the end of the source closes the channel. Reaching minLength leaves it
                // open. Setting closeCause makes later awaitContent() calls return at once.
                if (read == -1L) {
                    source.close()
                    channel.job.complete()
                    channel.closeCause = ClosedToken(null)
                }
                Unit
            }

            // loads the stored session and logs the outcome
            else -> {
                val session = input as Auth
                val impl = session as AuthImpl
                val found = impl.loadFromStorage(impl.config.alwaysAutoRefresh, false) as Boolean
                val level = LogLevel.DEBUG
                if (found) {
                    val logger = SessionLogging.logger
                    if (level.compareTo(logger.level ?: LogDefaults.level) >= 0) {
                        logger.log(level, null, "Session found, auto refresh started")
                    }
                } else {
                    val logger = SessionLogging.logger
                    if (level.compareTo(logger.level ?: LogDefaults.level) >= 0) {
                        logger.log(level, null, "No session found, not starting auto refresh")
                    }
                }
                // Runs whether or not a session was found.
                LoadedSessions.markLoaded(session)
                Unit
            }
        }
    }
}
