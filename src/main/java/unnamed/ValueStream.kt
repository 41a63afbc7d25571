package unnamed

/** A cold sequence of values handed to a sink one at a time. */
interface ValueStream {
    suspend fun collect(sink: ValueSink)
}
