/*
 * Wraps a native measurement library behind static entry points, so Kotlin or Java callers can
 * open a model file, query it and measure between points. Each static method forwards to a private
 * external function on the single instance. Every query returns text that parseJson turns into a
 * JSONObject. open yields a Long handle that the model-based queries take, while pointDistance,
 * angle and radius work on raw coordinates alone. The companion's initializer loads the library
 * once and records the outcome in loaded, and openAsync and closeAsync move open and close onto
 * the IO dispatcher.
 */
package com.priravia.engine.measure

import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The private constructor leaves instance as the only object. The external functions are instance
 * members, so every static wrapper calls them through it.
 */
class MeasurementEngine private constructor() {
    private external fun nativeOpen(path: String): Long
    private external fun nativeClose(handle: Long)
    private external fun nativePointFace(handle: Long, x: Double, y: Double, z: Double, targetX: Double, targetY: Double, targetZ: Double, targetPart: Int): String
    private external fun nativeProperties(handle: Long): String
    private external fun nativeStats(handle: Long): String
    private external fun nativeTree(handle: Long): String
    private external fun nativePointDistance(x1: Double, y1: Double, z1: Double, x2: Double, y2: Double, z2: Double): String
    private external fun nativeFaceFace(handle: Long, x1: Double, y1: Double, z1: Double, x2: Double, y2: Double, z2: Double, preferPartA: Int, preferPartB: Int): String
    private external fun nativeEdgeEdge(handle: Long, x1: Double, y1: Double, z1: Double, x2: Double, y2: Double, z2: Double, preferPartA: Int, preferPartB: Int): String
    private external fun nativeEdgePoint(handle: Long, x1: Double, y1: Double, z1: Double, x2: Double, y2: Double, z2: Double, preferPartA: Int, preferPartB: Int): String
    private external fun nativeAngle(x1: Double, y1: Double, z1: Double, x2: Double, y2: Double, z2: Double, x3: Double, y3: Double, z3: Double): String
    private external fun nativeRadius(x1: Double, y1: Double, z1: Double, x2: Double, y2: Double, z2: Double, x3: Double, y3: Double, z3: Double): String
    private external fun nativeAttributePoints(handle: Long, points: DoubleArray, meshCount: Int): String

    companion object {
        @JvmField
        val instance: MeasurementEngine = MeasurementEngine()

        // True once the native measurement library has been loaded successfully.
        @Volatile
        @JvmField
        var loaded: Boolean = false

        /**
         * Property initializers and init blocks run in declaration order, so instance exists
         * before the library loads. The JVM links native methods at their first call, so this
         * order is harmless.
         */
        init {
            try {
                System.loadLibrary("stepview_measure")
                loaded = true
            } catch (_: Throwable) {
                loaded = false
            }
        }

        @JvmStatic
        fun open(path: String): Long = instance.nativeOpen(path)

        @JvmStatic
        fun close(handle: Long) = instance.nativeClose(handle)

        @JvmStatic
        fun properties(handle: Long): String = instance.nativeProperties(handle)

        @JvmStatic
        fun stats(handle: Long): String = instance.nativeStats(handle)

        @JvmStatic
        fun tree(handle: Long): String = instance.nativeTree(handle)

        /**
         * The handle must be a value returned by open. targetPart is passed through unchanged, and
         * MeasureTask.kt sends -1 when the request names no part.
         */
        @JvmStatic
        fun pointFace(
            handle: Long,
            x: Double,
            y: Double,
            z: Double,
            targetX: Double,
            targetY: Double,
            targetZ: Double,
            targetPart: Int
        ): String = instance.nativePointFace(handle, x, y, z, targetX, targetY, targetZ, targetPart)

        @JvmStatic
        fun pointDistance(x1: Double, y1: Double, z1: Double, x2: Double, y2: Double, z2: Double): String =
            instance.nativePointDistance(x1, y1, z1, x2, y2, z2)

        /**
         * faceFace, edgeEdge and edgePoint share one signature: two points, then two preferred
         * part indices passed through as given.
         */
        @JvmStatic
        fun faceFace(handle: Long, x1: Double, y1: Double, z1: Double, x2: Double, y2: Double, z2: Double, preferPartA: Int, preferPartB: Int): String =
            instance.nativeFaceFace(handle, x1, y1, z1, x2, y2, z2, preferPartA, preferPartB)

        @JvmStatic
        fun edgeEdge(handle: Long, x1: Double, y1: Double, z1: Double, x2: Double, y2: Double, z2: Double, preferPartA: Int, preferPartB: Int): String =
            instance.nativeEdgeEdge(handle, x1, y1, z1, x2, y2, z2, preferPartA, preferPartB)

        @JvmStatic
        fun edgePoint(handle: Long, x1: Double, y1: Double, z1: Double, x2: Double, y2: Double, z2: Double, preferPartA: Int, preferPartB: Int): String =
            instance.nativeEdgePoint(handle, x1, y1, z1, x2, y2, z2, preferPartA, preferPartB)

        @JvmStatic
        fun angle(x1: Double, y1: Double, z1: Double, x2: Double, y2: Double, z2: Double, x3: Double, y3: Double, z3: Double): String =
            instance.nativeAngle(x1, y1, z1, x2, y2, z2, x3, y3, z3)

        @JvmStatic
        fun radius(x1: Double, y1: Double, z1: Double, x2: Double, y2: Double, z2: Double, x3: Double, y3: Double, z3: Double): String =
            instance.nativeRadius(x1, y1, z1, x2, y2, z2, x3, y3, z3)

        /**
         * points is handed over as one flat DoubleArray together with meshCount, and the native
         * side interprets its layout.
         */
        @JvmStatic
        fun attributePoints(handle: Long, points: DoubleArray, meshCount: Int): String =
            instance.nativeAttributePoints(handle, points, meshCount)

        /**
         * Any text that org.json cannot parse as an object yields an empty JSONObject, so callers
         * cannot tell a malformed reply from an empty result.
         */
        @JvmStatic
        fun parseJson(source: String): JSONObject = try {
            JSONObject(source)
        } catch (_: Exception) {
            JSONObject()
        }

        /**
         * The native open and close calls block, so these suspend variants run them on
         * Dispatchers.IO and keep them off the caller's thread.
         */
        @JvmStatic
        suspend fun openAsync(path: String): Long = withContext(Dispatchers.IO) { open(path) }

        @JvmStatic
        suspend fun closeAsync(handle: Long): Unit = withContext(Dispatchers.IO) { close(handle) }
    }
}
