package unnamed;

public abstract class BaseInitializer {
    protected BaseInitializer() {
    }
}
