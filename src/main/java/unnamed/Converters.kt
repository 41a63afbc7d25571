/*
 * Exposes one shared list that is empty and read-only.
 */
package unnamed

object Converters {
    val list: List<Any> = emptyList()
}
