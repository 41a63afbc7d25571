package unnamed;

public final class MemberDeserializer {
    public final DeserializationContext context;

    public MemberDeserializer(DeserializationContext context) {
        this.context = context;
    }
}
