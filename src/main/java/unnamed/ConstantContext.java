/*
 * Gives a constant access to the BuiltIns needed to resolve its type.
 */
package unnamed;

public interface ConstantContext {
    BuiltIns getBuiltIns();
}
