/*
 * CoroutineContext key type whose constructor takes an int id that it does not keep.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;

public final class InterceptorKey implements CoroutineContext.Key {
    public InterceptorKey(int id) {
    }
}
