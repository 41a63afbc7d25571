package unnamed;

public final class LogCategory {
    public final String name;

    public LogCategory(String name) {
        this.name = name;
    }
}
