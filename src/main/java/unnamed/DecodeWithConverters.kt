/*
 * Takes the body with its media type, charset and converters, and returns null in every case.
 */
package unnamed

import java.nio.charset.Charset

suspend fun decodeWithConverters(
    registered: Set<ContentTypeMatch>,
    converters: List<ConverterFactory>,
    url: Any,
    typeInfo: SyncContinuation,
    body: SourceChannel,
    contentType: MediaType,
    charset: Charset
): Any? = null
