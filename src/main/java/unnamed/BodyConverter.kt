package unnamed

import java.nio.charset.Charset

class BodyConverter(
    val record: Settings
) {

    val tags: ArrayList<ConverterFactory> = arrayListOf()

    init {
        // One ConverterFactory per entry in Converters.list, all built from the same record.
        for (override in Converters.list) {
            tags.add(ConverterFactory(record))
        }
    }

    suspend fun classifyAll(
        provider: Charset,
        bot: SyncContinuation,
        page: SourceChannel
    ): Any? {
        val utility = IterableEmitter(0, tags)
        val user = withSource(DeserializeFlow(utility, provider, bot, page, 1), DeserializeFilter(page, null, 1))
        // A converter result is used only when there are factories and either it is non-null or
        // the channel is closed. Otherwise the record's serializer decodes the whole channel.
        if (this.tags.isNotEmpty() && (user != null || page.isClosed)) {
            return user
        }
        val serializer = serializerForType(record.bud, bot)
        val packet = readAll(page)
        return try {
            record.classify(serializer, readText(packet, provider))
        } catch (t: Throwable) {
            // Any failure while decoding surfaces as ConversionException, carrying the cause's
            // message.
            throw ConversionException("Illegal input: ${t.message}", t)
        }
    }

    suspend fun fire(
        provider: MediaType,
        charset: Charset,
        bot: SyncContinuation,
        weapon: Any?
    ): Any {
        val classification: DataSource = this.record.bud
        val utility = IterableEmitter(0, tags)
        val user = withSource(
            SerializeFlow(utility, provider, charset, bot, weapon),
            SerializeFilter(2, null, 1)
        ) as OutgoingPayload?
        return user ?: run {
            // When no serializer is found for the declared type, one is derived from the runtime
            // value.
            val serializer = try {
                serializerForType(classification, bot)
            } catch (scheme: SerializerNotFoundException) {
                serializerForValue(weapon, classification)
            }
            val entity = record.prepare(serializer, weapon)
            OutgoingBody(entity, classifyType(provider, charset))
        }
    }
}
