/*
 * Built from a context, a parent holder and type parameter protos; resolveType hands the given
 * ProtoType back unchanged as an Object.
 */
package unnamed;

import java.util.List;

public final class ReceiverHolder {
    public ReceiverHolder(DeserializationContext context, ReceiverHolder parent, List typeParameterProtos, String debugName, String containerPresentableName) {
    }

    public Object resolveType(ProtoType type) {
        return type;
    }
}
