/*
 * Request view exposing an untyped url value and its headers as a string-to-string map.
 */
package unnamed

interface HolderRequest {
    val url: Any

    fun headers(): Map<String, String>
}
