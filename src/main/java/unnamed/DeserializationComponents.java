package unnamed;

public final class DeserializationComponents {
    public final StorageManager storageManager;

    public DeserializationComponents(StorageManager storageManager) {
        this.storageManager = storageManager;
    }
}
