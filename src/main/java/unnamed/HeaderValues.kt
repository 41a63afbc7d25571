/*
 * Maps an optional header string to Parameter values; every input, null included, yields an empty
 * list.
 */
package unnamed

fun parseHeaderValue(header: String?): List<Parameter> = emptyList()
