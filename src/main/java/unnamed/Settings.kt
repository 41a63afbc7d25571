package unnamed

/**
 * A serialization format: its serializers ([bud]), decoding text with a serializer and encoding a
 * value with one.
 */
interface Settings {
    val bud: DataSource

    fun classify(serializer: Any, text: String): Any?

    fun prepare(serializer: Any, value: Any?): Any
}
