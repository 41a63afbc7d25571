/*
 * Chooses a Content-Type and charset for a response, then passes them with the body and request
 * URL to decodeWithConverters.
 */
package unnamed

import java.nio.charset.Charset

suspend fun decodeResponse(
    httpJson: HttpJson,
    installedTypes: Set<ContentTypeMatch>,
    converters: ArrayList<ConverterFactory>,
    response: HolderResponse,
    body: SourceChannel,
    typeInfo: SyncContinuation
): Any? {
    val contentTypeRaw = response.headers()["Content-Type"]
    // A missing or unparsable Content-Type ends decoding with null.
    val contentType: MediaType = (if (contentTypeRaw != null) MediaType.parse(contentTypeRaw) else null) ?: return null
    val acceptCharsetHeader = response.call().request().headers()["Accept-Charset"]
    // Uses the request's Accept-Charset entries ordered by priority; the first that is "*" or
    // supported wins, otherwise UTF-8.
    val charset = parseHeaderValue(acceptCharsetHeader)
        .sortedWith(PriorityComparator(4))
        .firstNotNullOfOrNull { item ->
            val name = item.value
            when {
                name == "*" -> Charsets.UTF_8
                Charset.isSupported(name) -> Charset.forName(name)
                else -> null
            }
        } ?: Charsets.UTF_8
    val url = response.call().request().url
    return decodeWithConverters(installedTypes, converters, url, typeInfo, body, contentType, charset)
}
