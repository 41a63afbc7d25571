package unnamed;

import java.util.ArrayList;
import java.util.Collection;

public final class OverrideResolver {
    private OverrideResolver() {
    }

    /**
     * The inherited static members that the class does not declare itself; a declared member of
     * the same identity hides the inherited one.
     */
    public static Collection resolveStaticOverrides(MemberName name, Collection inherited, Collection declared, LazyClassDescriptor owner, Object overridingUtil) {
        ArrayList result = new ArrayList();
        for (Object member : inherited) {
            if (!declared.contains(member)) {
                result.add(member);
            }
        }
        return result;
    }
}
