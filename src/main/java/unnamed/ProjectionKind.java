/*
 * Enum with three constants, IN, OUT and INV, in that declaration order.
 */
package unnamed;

public enum ProjectionKind {
    IN,
    OUT,
    INV
}
