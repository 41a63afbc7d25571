/*
 * Annotations implementation constructed from a StorageManager and a SessionInvalidListener passed
 * as compute.
 */
package unnamed;

public final class LazyAnnotations implements Annotations {
    public LazyAnnotations(StorageManager storageManager, SessionInvalidListener compute) {
    }
}
