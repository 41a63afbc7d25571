/*
 * Three variance kinds: in, out, and invariant.
 */
package unnamed;

public enum Variance {
    IN_VARIANCE,
    OUT_VARIANCE,
    INVARIANT
}
