/*
 * Enum whose single constant is LONG.
 */
package unnamed;

public enum PrimitiveType {
    LONG
}
