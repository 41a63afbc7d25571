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

    public final ReflectedClass classDescriptor;

    public final LazyClassDescriptor ownerDescriptor;

    /**
     * Only jClass is checked for null here; owner is stored unchecked.
     */
    public EnumMemberScope(ResolverContext context, ReflectedClass jClass, LazyClassDescriptor owner) {
        super(context, null);
        jClass.getClass();
        classDescriptor = jClass;
        ownerDescriptor = owner;
    }

    /**
     * 沿覆盖链找到真正声明的原始属性。
     */
    public static PropertyMember flatten(PropertyMember type) {
        // Members of any other kind are already the original; kind 2 recurses through overridden
        // members.
        if (type.getKindOrdinal() != 2) return type;
        Iterable enhancedTypes = type.getOverridden();
        enhancedTypes.getClass();

        ArrayList<PropertyMember> flattenedTypes = new ArrayList<>(CollectionUtils.collectionSizeOrDefault(enhancedTypes, 10));
        for (PropertyMember enhanced : (Iterable<PropertyMember>) enhancedTypes) {
            PropertyMember enhanced2 = enhanced;
            enhanced2.getClass();
            flattenedTypes.add(flatten(enhanced2));
        }
        // The set collapses several override paths that reach the same original into one entry.
        return (PropertyMember) CollectionOps.single(CollectionOps.toList(CollectionOps.toMutableSet((Collection<?>) flattenedTypes)));
    }

    /**
     * Java static scopes expose no classifiers, so lookups always return null.
     */
    @Override
    public Classifier findClassifier(MemberName name, LookupSite location) {
        name.getClass();
        location.getClass();
        return null;
    }

    @Override
    public Set computeClassNames(KindFilter kindFilter, UnaryFunction param) {
        kindFilter.getClass();
        return EmptySets.INSTANCE;
    }

    @Override
    public Set computeFunctionNames(KindFilter kindFilter, UnaryFunction param) {
        kindFilter.getClass();
        // Declared static method names, plus the parent static scope's names; no parent
        // contributes nothing.
        Set classifierNames = CollectionOps.toMutableSet(((MemberIndex) memberIndex.invoke()).getMethodNames());
        LazyClassDescriptor ownerDescriptor = this.ownerDescriptor;
        StaticClassScope parentScope = ScopeUtils.parentStaticScope(ownerDescriptor);
        Set classifierNames2 = null;
        if (parentScope != null) {
            classifierNames2 = parentScope.getFunctionNames();
        }
        if (classifierNames2 == null) {
            classifierNames2 = EmptySets.INSTANCE;
        }
        classifierNames.addAll((Collection) classifierNames2);
        // Enum classes also get synthetic valueOf and values names.
        if (classDescriptor.klass.isEnum()) {
            classifierNames.addAll(Arrays.asList(new MemberName[] { EnumMemberNames.VALUE_OF, EnumMemberNames.VALUES }));
        }
        ResolverContext context = this.context;
        SyntheticPartsProvider module = (SyntheticPartsProvider) ((ResolverComponents) context.components).syntheticParts;
        ownerDescriptor.getClass();
        context.getClass();
        ArrayList filteredClassifierNames = new ArrayList();
        classifierNames.addAll(filteredClassifierNames);
        return classifierNames;
    }

    /**
     * 为给定名称补充合成的静态函数；此处不生成任何函数。
     */
    @Override
    public void addSyntheticFunctions(MemberName name, ArrayList list) {
        ResolverContext context = this.context;
        SyntheticPartsProvider module = (SyntheticPartsProvider) ((ResolverComponents) context.components).syntheticParts;
        LazyClassDescriptor ownerDescriptor = this.ownerDescriptor;
        ownerDescriptor.getClass();
        context.getClass();
    }

    @Override
    public MemberIndex createMemberIndex() {
        return new ClassMemberIndex(classDescriptor, ScopeFilters.STATIC_ONLY);
    }

    /**
     * Parent static functions are looked up with WHEN_GET_SUPER_MEMBERS, and a missing parent
     * scope counts as none.
     */
    @Override
    public void addNonDeclaredFunctions(LinkedHashSet set, MemberName name) {
        Set set2;
        LazyClassDescriptor ownerDescriptor = this.ownerDescriptor;
        StaticClassScope parentScope = ScopeUtils.parentStaticScope(ownerDescriptor);
        if (parentScope == null || (set2 = CollectionOps.toSet(parentScope.getFunctions(name, LookupSite.WHEN_GET_SUPER_MEMBERS))) == null) {
            set2 = null;
        }
        if (set2 == null) {
            set2 = EmptySets.INSTANCE;
        }
        set.addAll(OverrideResolver.resolveStaticOverrides(name, set2, set, ownerDescriptor, ((TypeChecker) ((ResolverComponents) context.components).typeChecker).overridingUtil));
        // Enum valueOf and values are synthesized here rather than found in the member index.
        if (this.classDescriptor.klass.isEnum()) {
            if (name.equals(EnumMemberNames.VALUE_OF)) {
                set.add(FactoryUtils.createValueOfMethod(ownerDescriptor));
            } else if (name.equals(EnumMemberNames.VALUES)) {
                set.add(FactoryUtils.createValuesMethod(ownerDescriptor));
            }
        }
    }

    @Override
    public void addNonDeclaredProperties(MemberName name, ArrayList list) {
        LinkedHashSet allDescriptors = new LinkedHashSet();
        Set set2 = allDescriptors;
        ScopeLambda variablesLookup = new ScopeLambda(17, name);
        LazyClassDescriptor ownerDescriptor = this.ownerDescriptor;
        // Collects matching static properties from all supertypes, depth first, into
        // allDescriptors.
        GraphSearch.depthFirst(SharedUtils.singletonList(ownerDescriptor), SyntheticPartsProvider.SUPERTYPES, new SupertypeScopeCollector(ownerDescriptor, set2, variablesLookup));
        // With no declared property of this name, candidates are grouped by flattened original and
        // each group is resolved separately. Otherwise all candidates are resolved together
        // against the declared ones.
        if (list.isEmpty()) {
            // 按真实原始属性分组后分别解析覆盖
            LinkedHashMap map = new LinkedHashMap();
            Iterator<?> it = allDescriptors.iterator();
            while (it.hasNext()) {
                Object next = it.next();
                PropertyMember key = flatten((PropertyMember) next);
                Object obj = map.get(key);
                if (obj == null) {
                    obj = new ArrayList();
                    map.put(key, obj);
                }
                ((List) obj).add(next);
            }

            ArrayList temp = new ArrayList();
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                Collection group = (Collection) entry.getValue();
                ResolverContext context = this.context;
                Collection processed = OverrideResolver.resolveStaticOverrides(name, group, list, ownerDescriptor, ((TypeChecker) ((ResolverComponents) context.components).typeChecker).overridingUtil);
                CollectionOps.addAll(temp, processed);
            }
            list.addAll(temp);
        } else {
            ResolverContext context = this.context;
            Collection processed = OverrideResolver.resolveStaticOverrides(name, allDescriptors, list, ownerDescriptor, ((TypeChecker) ((ResolverComponents) context.components).typeChecker).overridingUtil);
            list.addAll(processed);
        }
        // Enum entries is added only when the factory produces one; a null result adds nothing.
        if (this.classDescriptor.klass.isEnum()) {
            if (name.equals(EnumMemberNames.ENTRIES)) {
                PropertyImpl entriesProperty = FactoryUtils.createEntriesProperty(ownerDescriptor);
                if (entriesProperty != null) {
                    list.add(entriesProperty);
                }
            }
        }
    }

    @Override
    public Set computePropertyNames(KindFilter kindFilter) {
        kindFilter.getClass();
        // Field names plus supertypes' variable names; enums always also report entries.
        Set functionNames = CollectionOps.toMutableSet(((MemberIndex) memberIndex.invoke()).getFieldNames());
        ScopeFilters variableNames = ScopeFilters.VARIABLE_NAMES;
        LazyClassDescriptor owner = this.ownerDescriptor;
        GraphSearch.depthFirst(SharedUtils.singletonList(owner), SyntheticPartsProvider.SUPERTYPES, new SupertypeScopeCollector(owner, functionNames, variableNames));
        if (this.classDescriptor.klass.isEnum()) {
            functionNames.add(EnumMemberNames.ENTRIES);
        }
        return functionNames;
    }

    @Override
    public Declaration getOwner() {
        return ownerDescriptor;
    }
}
