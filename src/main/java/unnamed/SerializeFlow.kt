package unnamed

import java.nio.charset.Charset

/** Each converter's encoding of the value, in converter order. */
class SerializeFlow(
    val converters: ValueStream,
    val contentType: MediaType,
    val charset: Charset,
    val typeInfo: SyncContinuation,
    val value: Any?
) : ValueStream {
    override suspend fun collect(sink: ValueSink) = converters.collect(object : ValueSink {
        override suspend fun emit(value: Any?) {
            sink.emit((value as ConverterFactory).serialize(contentType, charset, typeInfo, this@SerializeFlow.value))
        }
    })
}
