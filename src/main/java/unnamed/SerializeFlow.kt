/*
 * A ValueStream built from converters, a media type, a charset, type info and a value.
 */
package unnamed

import java.nio.charset.Charset

class SerializeFlow(
    converters: ValueStream,
    contentType: MediaType,
    charset: Charset,
    typeInfo: SyncContinuation,
    value: Any?
) : ValueStream {
    override suspend fun collect(sink: ValueSink) {
    }
}
