package unnamed;

public final class CategoryFactory {
    private CategoryFactory() {
    }

    public static LogCategory create(String name) {
        return new LogCategory(name);
    }
}
