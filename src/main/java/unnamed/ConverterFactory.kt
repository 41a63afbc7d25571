package unnamed

import java.nio.charset.Charset

/**
 * A converter over the format's serializers; each call gives null when the format has no
 * serializer for the type.
 */
class ConverterFactory(val settings: Settings) {
    suspend fun deserialize(charset: Charset, typeInfo: SyncContinuation, content: SourceChannel): Any? {
        val serializer = try { serializerForType(settings.bud, typeInfo) } catch (e: SerializerNotFoundException) { return null }
        return settings.classify(serializer, readText(readAll(content), charset))
    }

    fun serialize(contentType: MediaType, charset: Charset, typeInfo: SyncContinuation, value: Any?): Any? {
        val serializer = try { serializerForType(settings.bud, typeInfo) } catch (e: SerializerNotFoundException) { return null }
        return OutgoingBody(settings.prepare(serializer, value), classifyType(contentType, charset))
    }
}
