package unnamed

/** The installed converter extensions; none are installed, so the format's own serializers decide. */
object Converters {
    val list: List<Any> = emptyList()
}
