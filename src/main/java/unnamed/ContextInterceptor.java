/*
 * A coroutine context element that carries another CoroutineContext and reports the shared KEY.
 * fold applies the operation once to itself, and plus, get and minusKey delegate to CoroutineUtils
 * helpers.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.CoroutineContext.Key;
import kotlin.jvm.functions.Function2;

public final class ContextInterceptor implements ContextElement {
    public static final InterceptorKey KEY = new InterceptorKey(4);

    public final CoroutineContext context;

    public ContextInterceptor(CoroutineContext context) {
        // Rejects a null context with a NullPointerException before storing it.
        context.getClass();
        this.context = context;
    }

    @Override
    public final Key getKey() {
        return KEY;
    }

    @Override
    public final Object fold(Object initial, Function2 operation) {
        // A single element folds by one call of operation with the accumulated value and this
        // element.
        return operation.invoke(initial, this);
    }

    @Override
    public final CoroutineContext plus(CoroutineContext coroutineContext) {
        return CoroutineUtils.plusDefault(this, coroutineContext);
    }

    @Override
    public final ContextElement get(Key key) {
        return CoroutineUtils.getElement(this, key);
    }

    @Override
    public final CoroutineContext minusKey(Key key) {
        return CoroutineUtils.removeKey(this, key);
    }
}
