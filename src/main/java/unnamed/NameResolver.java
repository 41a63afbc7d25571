package unnamed;

public interface NameResolver {
    String getString(int index);
}
