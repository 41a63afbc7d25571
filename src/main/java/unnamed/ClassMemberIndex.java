/*
 * A MemberIndex whose method-name and field-name queries both return the shared immutable empty
 * set, whatever class and filter it was built with.
 */
package unnamed;

import java.util.Collection;
import java.util.Collections;

public final class ClassMemberIndex implements MemberIndex {
    public ClassMemberIndex(ReflectedClass jClass, ScopeFilters filter) {
    }

    @Override
    public Collection getMethodNames() {
        return Collections.EMPTY_SET;
    }

    @Override
    public Collection getFieldNames() {
        return Collections.EMPTY_SET;
    }
}
