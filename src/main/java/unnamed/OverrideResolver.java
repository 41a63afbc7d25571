/*
 * Static resolveStaticOverrides takes a name, inherited and declared collections, an owner and a
 * helper, and returns the shared immutable empty list.
 */
package unnamed;

import java.util.Collection;
import java.util.Collections;

public final class OverrideResolver {
    public static Collection resolveStaticOverrides(MemberName name, Collection inherited, Collection declared, LazyClassDescriptor owner, Object overridingUtil) {
        return Collections.EMPTY_LIST;
    }
}
