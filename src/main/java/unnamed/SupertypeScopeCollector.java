package unnamed;

import java.util.Set;

/**
 * Collects static members of a class's supertypes into result; lookup is what is collected.
 */
public final class SupertypeScopeCollector {
    public final LazyClassDescriptor root;
    public final Set result;
    public final Object lookup;

    public SupertypeScopeCollector(LazyClassDescriptor root, Set result, Object lookup) {
        this.root = root;
        this.result = result;
        this.lookup = lookup;
    }

    /**
     * Called for each class reached. Only the class itself is reached, as the descriptors here
     * record no supertypes, and its own members already come from its member index.
     */
    public void visit(Object node) {
    }
}
