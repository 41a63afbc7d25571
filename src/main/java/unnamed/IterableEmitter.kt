package unnamed

/** Emits an iterable source's items in order, or leaves the collecting to another stream. */
internal class IterableEmitter(val kind: Int, val source: Any) : ValueStream {
    /**
     * Any kind other than 0 casts source to SharedStream; a mismatch throws.
     */
    override suspend fun collect(sink: ValueSink) = when (kind) {
        0 -> (source as Iterable<*>).forEach { sink.emit(it) }
        else -> (source as SharedStream).collect(sink)
    }
}
