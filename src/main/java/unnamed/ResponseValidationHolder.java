package unnamed;

/**
 * 默认响应校验使用的标记键与日志记录器。
 */
public abstract class ResponseValidationHolder {

    public static final TypedKey validationKey;

    static {
        KotlinClassRef kClass = ReflectionSupport.factory.kotlinClass(UnitValue.class);
        KotlinTypeRef kType = null;
        // If typeOf throws, the key is still built with kType null, carrying only the class
        // reference.
        try {
            kType = ReflectionSupport.typeOf(UnitValue.class);
        } catch (Throwable th) {}
        validationKey = new TypedKey("ValidateMark", new TypeInfoRef(kClass, kType));
    }

    public static final LoggerHandle validationPlugin = Loggers.create("io.ktor.client.plugins.DefaultResponseValidation");
}
