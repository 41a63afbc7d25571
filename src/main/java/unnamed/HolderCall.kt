/*
 * Interface for a call object that returns its HolderRequest through request().
 */
package unnamed

interface HolderCall {
    fun request(): HolderRequest
}
