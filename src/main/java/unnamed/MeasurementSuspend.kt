package unnamed

class MeasurementSuspend(
    private val timestamp: Long,
    private val samples: DoubleArray,
    private val sampleCount: Int,
) {
    /**
     * Suspends the caller while MeasureTask runs on the background dispatcher.
     */
    suspend fun run(): Any = Coroutines.withContext(
        CoroutineDispatchers.background,
        MeasureTask(timestamp, samples, sampleCount),
    )
}
