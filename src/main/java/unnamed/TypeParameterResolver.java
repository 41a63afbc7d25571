/*
 * Static helper mapping a TypeParameterProto and a TypeTable to a list of bounds.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class TypeParameterResolver {
    public static List resolveBounds(TypeParameterProto proto, TypeTable typeTable) {
        return Collections.EMPTY_LIST;
    }
}
