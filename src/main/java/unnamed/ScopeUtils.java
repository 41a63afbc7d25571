package unnamed;

public final class ScopeUtils {
    private ScopeUtils() {
    }

    /** The static scope of the class's superclass, or null; the descriptors here record no superclass. */
    public static StaticClassScope parentStaticScope(LazyClassDescriptor descriptor) {
        return null;
    }
}
