/*
 * Static helper taking a LazyClassDescriptor and giving back a StaticClassScope.
 */
package unnamed;

public final class ScopeUtils {
    public static StaticClassScope parentStaticScope(LazyClassDescriptor descriptor) {
        return null;
    }
}
