package unnamed;

import java.util.List;

public final class TypeParameterResolver {
    private TypeParameterResolver() {
    }

    /** The declared upper bounds of the type parameter. */
    public static List resolveBounds(TypeParameterProto proto, TypeTable typeTable) {
        return proto.upperBounds;
    }
}
