package unnamed

import java.nio.charset.Charset

class BodyConverter(
    val format: Settings
) {

    val factories: ArrayList<ConverterFactory> = arrayListOf()

    init {
        // One ConverterFactory per entry in Converters.list, all built from the same format.
        for (entry in Converters.list) {
            factories.add(ConverterFactory(format))
        }
    }

    suspend fun deserialize(
        charset: Charset,
        typeInfo: SyncContinuation,
        body: SourceChannel
    ): Any? {
        val converters = IterableEmitter(0, factories)
        val converted = firstMatching(DeserializeFlow(converters, charset, typeInfo, body, 1), DeserializeFilter(body, null, 1))
        // A converter result is used only when there are factories and either it is non-null or
        // the channel is closed. Otherwise the format's serializer decodes the whole channel.
        if (this.factories.isNotEmpty() && (converted != null || body.isClosed)) {
            return converted
        }
        val serializer = serializerForType(format.serializersModule, typeInfo)
        val packet = readAll(body)
        return try {
            format.decodeFromString(serializer, readText(packet, charset))
        } catch (t: Throwable) {
            // Any failure while decoding surfaces as ConversionException, carrying the cause's
            // message.
            throw ConversionException("Illegal input: ${t.message}", t)
        }
    }

    suspend fun serialize(
        contentType: MediaType,
        charset: Charset,
        typeInfo: SyncContinuation,
        value: Any?
    ): Any {
        val source: DataSource = this.format.serializersModule
        val converters = IterableEmitter(0, factories)
        val converted = firstMatching(
            SerializeFlow(converters, contentType, charset, typeInfo, value),
            SerializeFilter(2, null, 1)
        ) as OutgoingPayload?
        return converted ?: run {
            // When no serializer is found for the declared type, one is derived from the runtime
            // value.
            val serializer = try {
                serializerForType(source, typeInfo)
            } catch (e: SerializerNotFoundException) {
                serializerForValue(value, source)
            }
            val entity = format.encodeToString(serializer, value)
            OutgoingBody(entity, contentTypeWithCharset(contentType, charset))
        }
    }
}
