package unnamed;

public final class ReflectedClass {
    public final Class klass;

    public ReflectedClass(Class klass) {
        this.klass = klass;
    }
}
