package unnamed;

import java.util.List;

/**
 * Resolves proto types for one deserialization context; a child holder keeps its parent's.
 */
public final class ReceiverHolder {
    public final DeserializationContext context;
    public final ReceiverHolder parent;
    public final List typeParameterProtos;
    public final String debugName;
    public final String containerPresentableName;

    public ReceiverHolder(DeserializationContext context, ReceiverHolder parent, List typeParameterProtos, String debugName, String containerPresentableName) {
        this.context = context;
        this.parent = parent;
        this.typeParameterProtos = typeParameterProtos;
        this.debugName = debugName;
        this.containerPresentableName = containerPresentableName;
    }

    public Object resolveType(ProtoType type) {
        return type.resolve(this);
    }
}
