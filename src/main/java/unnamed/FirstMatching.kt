/*
 * Returns null without reading the stream, whatever the filter.
 */
package unnamed

suspend fun firstMatching(stream: ValueStream, filter: Any): Any? = null
