/*
 * Mutable holder for one untyped components reference.
 */
package unnamed;

public final class ResolverContext {
    public Object components;
}
