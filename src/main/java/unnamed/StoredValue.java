package unnamed;

public final class StoredValue {
    public final Object key;

    public StoredValue(Object key) {
        this.key = key;
    }
}
