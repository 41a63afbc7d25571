/*
 * A mutable holder for one StorageManager, set directly through the public field.
 */
package unnamed;

public final class DeserializationComponents {
    public StorageManager storageManager;
}
