/*
 * Final class built from a root descriptor, a result set and a lookup.
 */
package unnamed;

import java.util.Set;

public final class SupertypeScopeCollector {
    public SupertypeScopeCollector(LazyClassDescriptor root, Set result, Object lookup) {
    }
}
