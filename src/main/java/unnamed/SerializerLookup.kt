/*
 * Serializer lookups by type info or by value; each throws SerializerNotFoundException.
 */
package unnamed

fun serializerForType(source: DataSource, typeInfo: SyncContinuation): Any = throw SerializerNotFoundException()

fun serializerForValue(value: Any?, source: DataSource): Any = throw SerializerNotFoundException()
