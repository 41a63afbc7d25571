package unnamed

/** The format's serializer for the type; throws SerializerNotFoundException when it has none. */
fun serializerForType(source: DataSource, typeInfo: SyncContinuation): Any =
    source.serializerFor(typeInfo.type) ?: throw SerializerNotFoundException()

/** The format's serializer for the value's runtime class. */
fun serializerForValue(value: Any?, source: DataSource): Any =
    value?.let { source.serializerFor(it::class) } ?: throw SerializerNotFoundException()
