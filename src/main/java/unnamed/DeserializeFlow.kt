/*
 * A ValueStream whose collect returns without emitting anything into the sink.
 */
package unnamed

import java.nio.charset.Charset

class DeserializeFlow(
    converters: ValueStream,
    charset: Charset,
    typeInfo: SyncContinuation,
    body: SourceChannel,
    arity: Int
) : ValueStream {
    override suspend fun collect(sink: ValueSink) {
    }
}
