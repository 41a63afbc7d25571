/*
 * Constructed from a DeserializationContext; it declares no other members.
 */
package unnamed;

public final class MemberDeserializer {
    public MemberDeserializer(DeserializationContext context) {
    }
}
