/*
 * Final class with no members, returned as the cached value by ValueStore.
 */
package unnamed;

public final class StoredValue {
}
