package unnamed

/** Splits a list header ("utf-8;q=0.7, *") into its entries; a missing q counts as 1. */
fun formatRegex(header: String?): List<HeaderItem> {
    if (header == null) return emptyList()
    return header.split(',').mapNotNull { part ->
        val pieces = part.split(';').map { it.trim() }
        if (pieces[0].isEmpty()) return@mapNotNull null
        val quality = pieces.drop(1).firstOrNull { it.startsWith("q=") }?.substring(2)?.toDoubleOrNull() ?: 1.0
        HeaderItem(pieces[0], quality)
    }
}
