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
                var configHash = input as SourceChannel
                // Kind 3 is what runs this fill when input is a BufferedSourceChannel.
                configHash.e(1)
            }

            // hands the file's absolute path to the measurement engine
            1 -> {
                var file           = input as File
                var resolver   = file.absolutePath
                MeasurementEngine.open(resolver)
            }

            // waits for the job, then releases every cached entry, also on failure
            2 -> {
                val portConfig    = input as oq0
                val sessionMap = portConfig.h
                try {
                    val resolver = portConfig.f.job
                    resolver.join()
                } finally {
                    // Runs even when join throws or the coroutine is cancelled, so the entries are
                    // released either way.
                    for (entry in sessionMap.entries) {
                        val session    = entry.value as kq0
                        val sQ = session.C
                        sQ.A()
                        val diff    = session.a
                        val IO = diff.i()
                        IO.shutdown()
                    }
                }
            }

            // reads until minLength bytes are buffered; closes the channel once the source ends
            3 -> {
                val socket     = input as BufferedSourceChannel
                val watchdog = socket.source
                val timeoutMs  = socket.buffer
                var scopee = 0L
                // scopee starts at 0, so at least one read happens whenever the buffer is short;
                // -1 ends the loop.
                while (timeoutMs.size < minLength && scopee >= 0L) {
                    scopee = try {
                        // Takes whatever is available, so the buffer may end up holding more than
                        // minLength bytes.
                        watchdog.readAtMostTo(timeoutMs, Long.MAX_VALUE)
                    } catch (_: EOFException) {
                        -1L
                    }
                }
                // Only the end of the source closes the channel. Reaching minLength leaves it
                // open. Setting closeCause makes later e() calls return at once.
                if (scopee == -1L) {
                    watchdog.close()
                    socket.job.complete()
                    socket.closeCause = re(null)
                }
                Unit
            }

            // loads the stored session and logs the outcome
            else -> {
                val session     = input as z4
                val impl = session as s5
                val scopee   = impl.l(
                    impl.d.k,
                    false,
                ) as Boolean
                val field = LogLevel.DEBUG
                if (scopee) {
                    val timeline    = SessionLogging.logger
                    val engine = timeline.level as LogLevel?
                    if (field.compareTo(engine ?: LogDefaults.level) >= 0) {
                        timeline.log(
                            field,
                            null,
                            "Session found, auto refresh started",
                        )
                    }
                } else {
                    val timeline    = SessionLogging.logger
                    val engine = timeline.level as LogLevel?
                    if (field.compareTo(engine ?: LogDefaults.level) >= 0) {
                        timeline.log(
                            field,
                            null,
                            "No session found, not starting auto refresh",
                        )
                    }
                }
                // Runs whether or not a session was found.
                cp0.g(session)
                Unit
            }
        }
    }
}
