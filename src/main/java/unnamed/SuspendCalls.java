package unnamed;

import kotlin.coroutines.Continuation;

public final class SuspendCalls {
    private SuspendCalls() {
    }

    /** Re-entry of the suspended call: it completes with the result it was resumed with. */
    public static Object call(Object receiver, Object argument, Continuation continuation) {
        return ((SuspendCallState) continuation).result;
    }
}
