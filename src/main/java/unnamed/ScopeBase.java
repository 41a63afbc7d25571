/*
 * Gives the ClassDescriptor of a scope and its static ScopeOwner.
 */
package unnamed;

public interface ScopeBase {
    ClassDescriptor getScopeDescriptor();

    ScopeOwner getStaticScope();
}
