package unnamed;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.functions.Function0;

public final class CommonUtils {
    private CommonUtils() {
    }

    public static Lazy lazy(LazyThreadSafetyMode mode, SessionInvalidListener initializer) {
        return LazyKt.lazy(mode, (Function0<Object>) initializer::get);
    }

    public static MemberName getName(NameResolver nameResolver, int index) {
        return new MemberName(nameResolver.getString(index));
    }
}
