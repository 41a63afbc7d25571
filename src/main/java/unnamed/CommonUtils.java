/*
 * lazy adapts a SessionInvalidListener into a Kotlin Lazy whose initializer is that listener's
 * get, run under the given thread-safety mode.
 */
package unnamed;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

public final class CommonUtils {
    public static Lazy lazy(LazyThreadSafetyMode mode, SessionInvalidListener initializer) {
        return LazyKt.lazy(mode, initializer::get);
    }

    public static MemberName getName(NameResolver nameResolver, int index) {
        return null;
    }
}
