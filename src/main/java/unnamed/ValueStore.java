/*
 * getCached gives the StoredValue held by the store.
 */
package unnamed;

public interface ValueStore {
    StoredValue getCached();
}
