package unnamed;

import kotlin.coroutines.CoroutineContext;

public final class InterceptorKey implements CoroutineContext.Key {
    public final int id;

    public InterceptorKey(int id) {
        this.id = id;
    }
}
