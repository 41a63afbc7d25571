/*
 * Reads point coordinates from a JSONObject and runs a PointsBlock built from them on the IO
 * dispatcher. Kind 0 reads two points, x1 to z2, as six values with the argument 1. Any other kind
 * reads three points as nine values. The argument is 0 for kind 1 and 2 for every other kind.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Every getDouble runs before switching to the IO dispatcher. A missing or non-numeric key throws
 * JSONException, and nothing is built.
 */
class MeasurementPointsTask(
    private val kind: Int,
    private val json: JSONObject,
) : suspend (CoroutineScope) -> Any? {
    /**
     * For example, kind 3 builds nine values with 2. The result is whatever the PointsBlock
     * returns under withContext.
     */
    override suspend operator fun invoke(scope: CoroutineScope): Any? {
        return when (kind) {
            // two points
            0 -> withContext(
                Dispatchers.IO,
                PointsBlock(
                    arrayOf(
                        json.getDouble("x1"),
                        json.getDouble("y1"),
                        json.getDouble("z1"),
                        json.getDouble("x2"),
                        json.getDouble("y2"),
                        json.getDouble("z2"),
                    ),
                    1,
                ),
            )
            // three points
            else -> withContext(
                Dispatchers.IO,
                PointsBlock(
                    arrayOf(
                        json.getDouble("x1"),
                        json.getDouble("y1"),
                        json.getDouble("z1"),
                        json.getDouble("x2"),
                        json.getDouble("y2"),
                        json.getDouble("z2"),
                        json.getDouble("x3"),
                        json.getDouble("y3"),
                        json.getDouble("z3"),
                    ),
                    if (kind == 1) 0 else 2,
                ),
            )
        }
    }
}
