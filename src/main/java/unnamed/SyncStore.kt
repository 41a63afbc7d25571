/*
 * Gives access to one ApiClient through the client property.
 */
package unnamed

interface SyncStore {
    val client: ApiClient
}
