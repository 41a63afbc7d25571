/*
 * Abstract description of a type that subclasses fill in; substitute maps it through a
 * TypeSubstitutor to another KotlinType, and unwrapInner yields its InnerType view.
 */
package unnamed;

import java.util.List;

public abstract class KotlinType {
    public abstract List getArguments();

    public abstract TypeConstructor getConstructor();

    public abstract MemberScope getMemberScope();

    public abstract TypeDescriptor getDeclarationDescriptor();

    public abstract boolean isMarkedNullable();

    public abstract KotlinType substitute(TypeSubstitutor substitutor);

    public abstract InnerType unwrapInner();
}
