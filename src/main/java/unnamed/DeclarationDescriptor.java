/*
 * Declares getName, which returns the descriptor's name as an untyped Object.
 */
package unnamed;

public interface DeclarationDescriptor {
    Object getName();
}
