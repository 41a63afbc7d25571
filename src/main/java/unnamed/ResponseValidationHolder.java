/*
 * Holds a static key named ValidateMark, built for Unit, and a log category for default response
 * validation.
 */
package unnamed;

import kotlin.Unit;
import kotlin.reflect.KClass;
import kotlin.reflect.KType;

/**
 * 默认响应校验使用的标记键与日志记录器。
 */
public abstract class ResponseValidationHolder {

    public static final NamedKey validationKey;

    static {
        KClass kClass = ReflectionSupport.factory.kotlinClass(Unit.class);
        KType kType = null;
        // If building the KType throws, the key is still created with a null type instead of
        // failing class initialization.
        try {
            kType = ReflectionSupport.typeOf(Unit.class);
        } catch (Throwable th) {}
        validationKey = new NamedKey("ValidateMark", new SyncContinuation(kClass, kType));
    }

    public static final LogCategory validationCategory = CategoryFactory.create("io.ktor.client.plugins.DefaultResponseValidation");
}
