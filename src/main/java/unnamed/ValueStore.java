package unnamed;

public interface ValueStore {
    StoredValue getCached();

    void setCached(StoredValue value);
}
