/*
 * Supplies a default KotlinType and the KotlinType for a given PrimitiveType.
 */
package unnamed;

public interface BuiltIns {
    KotlinType getDefaultType();

    KotlinType getPrimitiveType(PrimitiveType type);
}
