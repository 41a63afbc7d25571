package unnamed

import java.nio.charset.Charset

/**
 * Decodes the body with the first converter that gives a value, or null when the content type is
 * not registered or no converter decodes it.
 */
suspend fun decodeWithConverters(
    registered: Set<ContentTypeMatch>,
    converters: List<ConverterFactory>,
    url: Any,
    typeInfo: SyncContinuation,
    body: SourceChannel,
    contentType: MediaType,
    charset: Charset
): Any? {
    if (registered.none { it.matches(contentType) }) return null
    for (converter in converters) {
        converter.deserialize(charset, typeInfo, body)?.let { return it }
    }
    return null
}
