/*
 * A coroutine context element type; CoroutineUtils.getElement matches it by key.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;

public interface ContextElement extends CoroutineContext.Element {
}
