/*
 * Resolves the static members of a reflected Java class for its owner descriptor. Function and
 * property names combine the declared names from memberIndex with names found in supertypes, and
 * enum classes also receive valueOf, values and entries. Inherited functions come from the owner's
 * parent static scope, and inherited properties from a depth-first walk over supertypes. Both pass
 * through OverrideResolver.resolveStaticOverrides before they reach the caller's result.
 * Classifier and class-name lookups here always come back empty.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Java 类的静态成员作用域。
 * 除声明的成员外，还收集父类型中的静态成员，并为枚举类补充 values、valueOf 和 entries。
 */
public final class EnumMemberScope extends StaticScopeBase {

    public static final int DEFAULT_FLAGS = 0;

    public final ReflectedClass jClass;

    public final LazyClassDescriptor ownerDescriptor;

    public EnumMemberScope(ResolverContext context, ReflectedClass jClass, LazyClassDescriptor owner) {
        super(context, null);
        // Calling getClass throws NullPointerException when jClass is null, so a missing class
        // fails here; the same idiom recurs below as a plain null check.
        jClass.getClass();
        this.jClass = jClass;
        ownerDescriptor = owner;
    }

    /**
     * 沿覆盖链找到真正声明的原始属性。
     */
    public static PropertyMember flatten(PropertyMember property) {
        // Only kind ordinal 2 is followed into its overridden members; any other kind is already
        // an original and comes back unchanged.
        if (property.getKindOrdinal() != 2) return property;
        Iterable overridden = property.getOverridden();
        overridden.getClass();

        ArrayList<PropertyMember> originals = new ArrayList<>(CollectionUtils.collectionSizeOrDefault(overridden, 10));
        for (PropertyMember overriddenMember : (Iterable<PropertyMember>) overridden) {
            overriddenMember.getClass();
            originals.add(flatten(overriddenMember));
        }
        // The originals pass through a set before single, so one original reached through several
        // overridden paths counts once.
        return (PropertyMember) CollectionOps.single(CollectionOps.toList(CollectionOps.toMutableSet(originals)));
    }

    @Override
    public Classifier findClassifier(MemberName name, LookupSite location) {
        name.getClass();
        location.getClass();
        // No classifier is ever found in this scope; the arguments are only null-checked.
        return null;
    }

    @Override
    public Set computeClassNames(KindFilter kindFilter, UnaryFunction nameFilter) {
        kindFilter.getClass();
        return EmptySets.INSTANCE;
    }

    @Override
    public Set computeFunctionNames(KindFilter kindFilter, UnaryFunction nameFilter) {
        kindFilter.getClass();
        // Copied into a mutable set because parent and enum names are added to it below.
        Set functionNames = CollectionOps.toMutableSet(((MemberIndex) memberIndex.invoke()).getMethodNames());
        LazyClassDescriptor ownerDescriptor = this.ownerDescriptor;
        StaticClassScope parentScope = ScopeUtils.parentStaticScope(ownerDescriptor);
        Set parentFunctionNames = null;
        if (parentScope != null) {
            parentFunctionNames = parentScope.getFunctionNames();
        }
        // With no parent static scope the empty set is added instead.
        if (parentFunctionNames == null) {
            parentFunctionNames = EmptySets.INSTANCE;
        }
        functionNames.addAll(parentFunctionNames);
        // These names match the methods addNonDeclaredFunctions builds for enums, so changing one
        // side needs the other.
        if (jClass.klass.isEnum()) {
            functionNames.addAll(Arrays.asList(new MemberName[] { EnumMemberNames.VALUE_OF, EnumMemberNames.VALUES }));
        }
        ResolverContext context = this.context;
        SyntheticPartsProvider syntheticParts = (SyntheticPartsProvider) ((ResolverComponents) context.components).syntheticParts;
        ownerDescriptor.getClass();
        context.getClass();
        ArrayList syntheticNames = new ArrayList();
        functionNames.addAll(syntheticNames);
        return functionNames;
    }

    /**
     * 为给定名称补充合成的静态函数；此处不生成任何函数。
     */
    @Override
    public void addSyntheticFunctions(MemberName name, ArrayList result) {
        ResolverContext context = this.context;
        SyntheticPartsProvider syntheticParts = (SyntheticPartsProvider) ((ResolverComponents) context.components).syntheticParts;
        LazyClassDescriptor ownerDescriptor = this.ownerDescriptor;
        ownerDescriptor.getClass();
        context.getClass();
    }

    @Override
    public MemberIndex createMemberIndex() {
        return new ClassMemberIndex(jClass, ScopeFilters.STATIC_ONLY);
    }

    @Override
    public void addNonDeclaredFunctions(LinkedHashSet result, MemberName name) {
        Set parentFunctions;
        LazyClassDescriptor ownerDescriptor = this.ownerDescriptor;
        StaticClassScope parentScope = ScopeUtils.parentStaticScope(ownerDescriptor);
        // Parent functions are fetched at the WHEN_GET_SUPER_MEMBERS site; a missing parent scope
        // falls through to the empty set below.
        if (parentScope == null || (parentFunctions = CollectionOps.toSet(parentScope.getFunctions(name, LookupSite.WHEN_GET_SUPER_MEMBERS))) == null) {
            parentFunctions = null;
        }
        if (parentFunctions == null) {
            parentFunctions = EmptySets.INSTANCE;
        }
        // Resolution sees the declared functions already in result alongside the parent ones, and
        // only what it returns is added.
        result.addAll(OverrideResolver.resolveStaticOverrides(name, parentFunctions, result, ownerDescriptor, ((TypeChecker) ((ResolverComponents) context.components).typeChecker).overridingUtil));
        if (this.jClass.klass.isEnum()) {
            // Only the exact names valueOf and values get a synthesized method, and only for enum
            // classes.
            if (name.equals(EnumMemberNames.VALUE_OF)) {
                result.add(FactoryUtils.createValueOfMethod(ownerDescriptor));
            } else if (name.equals(EnumMemberNames.VALUES)) {
                result.add(FactoryUtils.createValuesMethod(ownerDescriptor));
            }
        }
    }

    @Override
    public void addNonDeclaredProperties(MemberName name, ArrayList result) {
        LinkedHashSet allDescriptors = new LinkedHashSet();
        ScopeLambda variablesLookup = new ScopeLambda(17, name);
        LazyClassDescriptor ownerDescriptor = this.ownerDescriptor;
        // Depth-first walk from the owner through SUPERTYPES, collecting matching variables into
        // allDescriptors, whose insertion order is kept.
        GraphSearch.depthFirst(SharedUtils.singletonList(ownerDescriptor), SyntheticPartsProvider.SUPERTYPES, new SupertypeScopeCollector(ownerDescriptor, allDescriptors, variablesLookup));
        // An empty result means no declared property has this name, so inherited ones are grouped
        // by their flatten original and each group is resolved on its own; for example, two
        // supertype properties that both override base property p share one group. Otherwise all
        // inherited candidates are resolved together against the declared ones.
        if (result.isEmpty()) {
            // 按真实原始属性分组后分别解析覆盖
            LinkedHashMap byOriginal = new LinkedHashMap();
            Iterator<?> it = allDescriptors.iterator();
            while (it.hasNext()) {
                Object next = it.next();
                PropertyMember original = flatten((PropertyMember) next);
                // LinkedHashMap keeps groups in the order their first member appeared in the walk.
                Object group = byOriginal.get(original);
                if (group == null) {
                    group = new ArrayList();
                    byOriginal.put(original, group);
                }
                ((List) group).add(next);
            }

            ArrayList resolved = new ArrayList();
            for (Map.Entry entry : (Set<Map.Entry>) byOriginal.entrySet()) {
                Collection group = (Collection) entry.getValue();
                ResolverContext context = this.context;
                // result is still empty at this point, so each group is resolved only against
                // itself.
                Collection processed = OverrideResolver.resolveStaticOverrides(name, group, result, ownerDescriptor, ((TypeChecker) ((ResolverComponents) context.components).typeChecker).overridingUtil);
                CollectionOps.addAll(resolved, processed);
            }
            result.addAll(resolved);
        } else {
            ResolverContext context = this.context;
            Collection processed = OverrideResolver.resolveStaticOverrides(name, allDescriptors, result, ownerDescriptor, ((TypeChecker) ((ResolverComponents) context.components).typeChecker).overridingUtil);
            result.addAll(processed);
        }
        if (this.jClass.klass.isEnum()) {
            if (name.equals(EnumMemberNames.ENTRIES)) {
                PropertyImpl entriesProperty = FactoryUtils.createEntriesProperty(ownerDescriptor);
                // The entries property is added only when the factory returns one.
                if (entriesProperty != null) {
                    result.add(entriesProperty);
                }
            }
        }
    }

    @Override
    public Set computePropertyNames(KindFilter kindFilter) {
        kindFilter.getClass();
        Set propertyNames = CollectionOps.toMutableSet(((MemberIndex) memberIndex.invoke()).getFieldNames());
        ScopeFilters variableNames = ScopeFilters.VARIABLE_NAMES;
        LazyClassDescriptor owner = this.ownerDescriptor;
        // The supertype walk adds variable names straight into propertyNames, after the declared
        // field names.
        GraphSearch.depthFirst(SharedUtils.singletonList(owner), SyntheticPartsProvider.SUPERTYPES, new SupertypeScopeCollector(owner, propertyNames, variableNames));
        if (this.jClass.klass.isEnum()) {
            propertyNames.add(EnumMemberNames.ENTRIES);
        }
        return propertyNames;
    }

    @Override
    public Declaration getOwner() {
        return ownerDescriptor;
    }
}
