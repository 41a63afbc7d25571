/*
 * Response view with string headers and a HolderCall from call(), whose request() leads to the
 * HolderRequest.
 */
package unnamed

interface HolderResponse {
    fun headers(): Map<String, String>

    fun call(): HolderCall
}
