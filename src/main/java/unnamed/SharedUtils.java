/*
 * Static forwarders to a list factory, a holder's scope lookup, the coroutine exception handler
 * and a dispatcher.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;

public final class SharedUtils {
    /**
     * Collections.singletonList is immutable: add or remove on the result throws
     * UnsupportedOperationException.
     */
    public static List singletonList(Object element) {
        return Collections.singletonList(element);
    }

    public static Object resolveFor(AbstractHolder holder, boolean unused) {
        return holder.resolveScope();
    }

    public static void handleException(CoroutineContext context, Throwable error) {
        CoroutineExceptionHandlerKt.handleCoroutineException(context, error);
    }

    public static void dispatchSafely(TaskDispatcher dispatcher, LimitedExecutor executor, Runnable task) {
        dispatcher.dispatch(executor, task);
    }
}
