/*
 * emit suspends and takes one value, which may be null.
 */
package unnamed

interface ValueSink {
    suspend fun emit(value: Any?)
}
