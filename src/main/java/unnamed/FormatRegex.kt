package unnamed

fun formatRegex(header: String?): List<Parameter> = emptyList()
