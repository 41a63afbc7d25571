package unnamed

import java.nio.charset.Charset

/** Each converter's decoding of the body, in converter order. */
class DeserializeFlow(
    val converters: ValueStream,
    val charset: Charset,
    val typeInfo: SyncContinuation,
    val body: SourceChannel,
    arity: Int
) : ValueStream {
    override suspend fun collect(sink: ValueSink) = converters.collect(object : ValueSink {
        override suspend fun emit(value: Any?) {
            sink.emit((value as ConverterFactory).deserialize(charset, typeInfo, body))
        }
    })
}
