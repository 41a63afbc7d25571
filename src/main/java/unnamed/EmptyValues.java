/*
 * Exposes the JDK's shared immutable empty list, typed as Object.
 */
package unnamed;

import java.util.Collections;

public final class EmptyValues {
    public static final Object EMPTY = Collections.EMPTY_LIST;
}
