/*
 * Holds a SuspendFunction1 factory. At class load it builds the static NamedKey "DefaultRequest"
 * from the class's KClass, plus its KType when one can be obtained.
 */
package unnamed;

import kotlin.reflect.KClass;
import kotlin.reflect.KType;

public final class DefaultRequestHolder {
    public static final SeedCounter counter = new SeedCounter(26);
    public static final NamedKey key;

    public final SuspendFunction1 factory;

    static {
        KClass classRef = ReflectionSupport.factory.kotlinClass(DefaultRequestHolder.class);
        KType typeOrNull = null;
        // typeOf may throw. Any Throwable is swallowed, and the key is then built with a null
        // type.
        try {
            typeOrNull = ReflectionSupport.typeOf(DefaultRequestHolder.class);
        } catch (Throwable unused) {
        }
        key = new NamedKey("DefaultRequest", new SyncContinuation(classRef, typeOrNull));
    }

    public DefaultRequestHolder(SuspendFunction1 factory) {
        this.factory = factory;
    }
}
