package unnamed

/** The first value of the stream that the filter accepts, or null. */
suspend fun withSource(stream: ValueStream, filter: (Any?) -> Boolean): Any? {
    var found: Any? = null
    var done = false
    stream.collect(object : ValueSink {
        override suspend fun emit(value: Any?) {
            if (!done && filter(value)) {
                found = value
                done = true
            }
        }
    })
    return found
}
