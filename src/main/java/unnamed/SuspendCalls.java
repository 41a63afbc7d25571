/*
 * Static method taking a receiver, an argument and a continuation, returning an Object.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public final class SuspendCalls {
    public static Object call(Object receiver, Object argument, Continuation continuation) {
        return null;
    }
}
