/*
 * collect takes a ValueSink and suspends; SerializeFlow implements it and SharedStream extends it.
 */
package unnamed

interface ValueStream {
    suspend fun collect(sink: ValueSink)
}
