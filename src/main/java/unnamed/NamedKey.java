package unnamed;

public final class NamedKey {
    public final String name;
    public final SyncContinuation type;

    public NamedKey(String name, SyncContinuation type) {
        this.name = name;
        this.type = type;
    }
}
