package unnamed;

public final class DescriptorUtils {
    private DescriptorUtils() {
    }

    /** Walks the containing declarations up to the module, which provides the built-in types. */
    public static BuiltIns getModule(Object descriptor) {
        Object current = descriptor;
        while (!(current instanceof BuiltIns)) {
            current = ((DeclarationDescriptor) current).getContainingDeclaration();
        }
        return (BuiltIns) current;
    }
}
