/*
 * Turns JSON measurement requests into MeasurementEngine calls and parses the engine's JSON
 * replies. The two suspend functions read the request fields on the caller's thread, then run the
 * native call and parsing on the IO dispatcher. measureAttributes runs on the current thread and
 * returns an empty object when the library did not load. MeasureTask wraps it as a suspend
 * function object that takes a CoroutineScope.
 */
package unnamed

import com.priravia.engine.measure.MeasurementEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Runs the two-point measurement selected by kind (edge-edge, edge-point or face-face) on the IO dispatcher.
internal suspend fun measureTwoPoints(handle: Long, json: JSONObject, kind: Int): JSONObject? {
    // getDouble throws JSONException when a key is missing or not numeric, so a bad request fails
    // here before any native call.
    val from = arrayOf(json.getDouble("x1"), json.getDouble("y1"), json.getDouble("z1"))
    val to = arrayOf(json.getDouble("x2"), json.getDouble("y2"), json.getDouble("z2"))
    // A missing preferPartA or preferPartB becomes -1.
    val preferPartA = json.optInt("preferPartA", -1)
    val preferPartB = json.optInt("preferPartB", -1)
    return withContext(Dispatchers.IO) {
        // Any kind other than 0 or 1 falls through to faceFace, so both 2 and -5 measure face to
        // face.
        val result = when (kind) {
            0 -> MeasurementEngine.edgeEdge(handle, from[0], from[1], from[2], to[0], to[1], to[2], preferPartA, preferPartB)
            1 -> MeasurementEngine.edgePoint(handle, from[0], from[1], from[2], to[0], to[1], to[2], preferPartA, preferPartB)
            else -> MeasurementEngine.faceFace(handle, from[0], from[1], from[2], to[0], to[1], to[2], preferPartA, preferPartB)
        }
        MeasurementEngine.parseJson(result)
    }
}

internal suspend fun measurePointFace(handle: Long, json: JSONObject): JSONObject? {
    val x = json.getDouble("x1")
    val y = json.getDouble("y1")
    val z = json.getDouble("z1")
    val targetX = json.getDouble("targetX")
    val targetY = json.getDouble("targetY")
    val targetZ = json.getDouble("targetZ")
    // A missing targetPart becomes -1, matching the defaults in measureTwoPoints.
    val targetPart = json.optInt("targetPart", -1)
    return withContext(Dispatchers.IO) {
        MeasurementEngine.parseJson(
            MeasurementEngine.pointFace(
                handle,
                x,
                y,
                z,
                targetX,
                targetY,
                targetZ,
                targetPart
            )
        )
    }
}

internal fun measureAttributes(handle: Long, points: DoubleArray, meshCount: Int): JSONObject {
    // Without this guard the native call would throw UnsatisfiedLinkError. Instead the caller gets
    // the same empty object a malformed reply would produce.
    if (!MeasurementEngine.loaded) return JSONObject()
    return MeasurementEngine.parseJson(MeasurementEngine.attributePoints(handle, points, meshCount))
}

/**
 * The attribute-point query as a block for withContext: (handle, flat points, mesh count).
 */
class MeasureTask(
    private val handle: Long,
    private val points: DoubleArray,
    private val meshCount: Int,
) : suspend (CoroutineScope) -> JSONObject {
    /**
     * The scope argument is unused. The query runs synchronously on whatever dispatcher invokes
     * the task.
     */
    override suspend operator fun invoke(scope: CoroutineScope): JSONObject =
        measureAttributes(handle, points, meshCount)
}
