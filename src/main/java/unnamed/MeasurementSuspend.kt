package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MeasurementSuspend(
    private val timestamp: Long,
    private val samples: DoubleArray,
    private val sampleCount: Int,
) {
    /**
     * Suspends the caller while MeasureTask runs on the background dispatcher.
     */
    suspend fun run(): Any = withContext(
        Dispatchers.IO,
        MeasureTask(timestamp, samples, sampleCount),
    )
}
