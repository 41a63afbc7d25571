package unnamed

suspend fun withSource(stream: ValueStream, filter: Any): Any? = null
