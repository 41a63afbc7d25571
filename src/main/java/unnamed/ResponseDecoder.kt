package unnamed

import java.nio.charset.Charset

suspend fun ResponseDecoder(
    dispatchers: HttpJson,
    installedTypes: Set<ContentTypeMatch>,
    record: ArrayList<ConverterFactory>,
    scrollKey: RequestHolder,
    provider: SourceChannel,
    dataSourceProvider: SyncContinuation
): Any? {
    val contentTypeRaw = scrollKey.headers()["Content-Type"]
    // A missing or unparseable Content-Type yields null instead of a decoded body.
    val java: MediaType = (if (contentTypeRaw != null) MediaType.parse(contentTypeRaw) else null) ?: return null
    val acceptCharsetHeader = scrollKey.response().request().headers()["Accept-Charset"]
    // Charset comes from the request's Accept-Charset. The first usable entry after sorting wins,
    // "*" maps to UTF-8, and UTF-8 is the fallback.
    val charset = formatRegex(acceptCharsetHeader)
        .sortedWith(PriorityComparator(4))
        .firstNotNullOfOrNull { item ->
            val eq = item.value
            when {
                eq == "*" -> Charsets.UTF_8
                Charset.isSupported(eq) -> Charset.forName(eq)
                else -> null
            }
        } ?: Charsets.UTF_8
    val url = scrollKey.response().request().url
    return decodeWithConverters(installedTypes, record, url, dataSourceProvider, provider, java, charset)
}
