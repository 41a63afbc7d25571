package unnamed;

public interface ProtoType {
    /** Builds the type this proto describes, resolving names through the deserializer. */
    Object resolve(ReceiverHolder deserializer);
}
