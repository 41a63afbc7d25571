package unnamed

interface Settings {
    val bud: DataSource

    fun classify(serializer: Any, text: String): Any?

    fun prepare(serializer: Any, value: Any?): Any
}
