/*
 * getModule returns null for any descriptor, so callers must handle null.
 */
package unnamed;

public final class DescriptorUtils {
    public static BuiltIns getModule(Object descriptor) {
        return null;
    }
}
