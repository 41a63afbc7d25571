/*
 * Abstract base for a scope that answers lookups by name; subclasses supply classifiers, the name
 * sets, synthetic and non-declared members, the member index and the owner.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.jvm.functions.Function0;

public abstract class StaticScopeBase {
    public final ResolverContext context;
    /**
     * A bound method reference, not a call: createMemberIndex runs on each invoke, so the abstract
     * method is not reached during construction.
     */
    public final Function0<Object> memberIndex = this::createMemberIndex;

    public StaticScopeBase(ResolverContext context, StaticScopeBase mainScope) {
        this.context = context;
    }

    public abstract Classifier findClassifier(MemberName name, LookupSite location);

    public abstract Set computeClassNames(KindFilter kindFilter, UnaryFunction nameFilter);

    public abstract Set computeFunctionNames(KindFilter kindFilter, UnaryFunction nameFilter);

    public abstract void addSyntheticFunctions(MemberName name, ArrayList result);

    public abstract MemberIndex createMemberIndex();

    public abstract void addNonDeclaredFunctions(LinkedHashSet result, MemberName name);

    public abstract void addNonDeclaredProperties(MemberName name, ArrayList result);

    public abstract Set computePropertyNames(KindFilter kindFilter);

    public abstract Declaration getOwner();
}
