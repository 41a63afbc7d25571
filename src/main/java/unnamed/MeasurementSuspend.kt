/*
 * Runs MeasureTask for the given handle, points and mesh count on the IO dispatcher, returning its
 * result.
 */
package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MeasurementSuspend(
    private val handle: Long,
    private val points: DoubleArray,
    private val meshCount: Int,
) {
    suspend fun run(): Any = withContext(
        Dispatchers.IO,
        MeasureTask(handle, points, meshCount),
    )
}
