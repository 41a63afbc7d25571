/*
 * Mutable holder of two untyped parts, syntheticParts and typeChecker.
 */
package unnamed;

public final class ResolverComponents {
    public Object syntheticParts;
    public Object typeChecker;
}
