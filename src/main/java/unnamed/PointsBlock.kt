/*
 * Implements a suspend function type so it can be handed to a coroutine builder; invoke ignores
 * the scope, picks the engine call by mode and parses the engine's result with parseJson.
 */
package unnamed

import com.priravia.engine.measure.MeasurementEngine
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Runs one pure-geometry measurement on the values MeasurementPointsTask read. Mode 1 takes two
 * points (distance), mode 0 three points (angle at the second point), any other mode three points
 * (radius of the circle through them).
 */
class PointsBlock(
    private val values: Array<Double>,
    private val mode: Int,
) : suspend (CoroutineScope) -> JSONObject {
    override suspend operator fun invoke(scope: CoroutineScope): JSONObject {
        // Values are x, y, z per point: mode 1 reads v[0] to v[5] and the other modes v[0] to
        // v[8], so a shorter array throws ArrayIndexOutOfBoundsException.
        val v = values
        val result = when (mode) {
            1 -> MeasurementEngine.pointDistance(v[0], v[1], v[2], v[3], v[4], v[5])
            0 -> MeasurementEngine.angle(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8])
            else -> MeasurementEngine.radius(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8])
        }
        return MeasurementEngine.parseJson(result)
    }
}
