package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Names of the declared methods and fields of a class; STATIC_ONLY keeps only static ones.
 */
public final class ClassMemberIndex implements MemberIndex {
    public final ReflectedClass jClass;
    public final ScopeFilters filter;

    public ClassMemberIndex(ReflectedClass jClass, ScopeFilters filter) {
        this.jClass = jClass;
        this.filter = filter;
    }

    @Override
    public Collection getMethodNames() {
        LinkedHashSet names = new LinkedHashSet();
        for (Method method : jClass.klass.getDeclaredMethods()) {
            if (accepts(method.getModifiers())) {
                names.add(new MemberName(method.getName()));
            }
        }
        return names;
    }

    @Override
    public Collection getFieldNames() {
        LinkedHashSet names = new LinkedHashSet();
        for (Field field : jClass.klass.getDeclaredFields()) {
            if (accepts(field.getModifiers())) {
                names.add(new MemberName(field.getName()));
            }
        }
        return names;
    }

    private boolean accepts(int modifiers) {
        return filter != ScopeFilters.STATIC_ONLY || Modifier.isStatic(modifiers);
    }
}
