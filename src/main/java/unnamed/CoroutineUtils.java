/*
 * Java-side default implementations of CoroutineContext.Element's plus and minusKey, together with
 * a key lookup for a single element.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.CoroutineContext.Element;
import kotlin.coroutines.CoroutineContext.Key;

public final class CoroutineUtils {
    public static CoroutineContext plusDefault(Element element, CoroutineContext context) {
        return Element.DefaultImpls.plus(element, context);
    }

    public static ContextElement getElement(ContextElement element, Key key) {
        // An element acts as its own one-entry context, so the lookup returns it on a key match
        // and null otherwise.
        return element.getKey().equals(key) ? element : null;
    }

    public static CoroutineContext removeKey(Element element, Key key) {
        return Element.DefaultImpls.minusKey(element, key);
    }
}
