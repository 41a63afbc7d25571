/*
 * Text codec contract: encode a value with a serializer, decode text back, and expose a
 * serializers module.
 */
package unnamed

interface Settings {
    val serializersModule: DataSource

    fun decodeFromString(serializer: Any, text: String): Any?

    fun encodeToString(serializer: Any, value: Any?): Any
}
