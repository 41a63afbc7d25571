/*
 * Thin bridge to kotlin.jvm.internal.Reflection: kotlinClass turns a Java class into its KClass
 * through the shared factory instance, and static typeOf builds the KType for a class.
 */
package unnamed;

import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;
import kotlin.reflect.KType;

public final class ReflectionSupport {
    public static final ReflectionSupport factory = new ReflectionSupport();

    public KClass kotlinClass(Class javaClass) {
        return Reflection.getOrCreateKotlinClass(javaClass);
    }

    public static KType typeOf(Class javaClass) {
        return Reflection.typeOf(javaClass);
    }
}
