/*
 * listOf wraps one element in an immutable singleton list; lastIndex is size minus one, so an
 * empty list gives -1.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class ListUtils {
    public static List listOf(Object element) {
        return Collections.singletonList(element);
    }

    public static int lastIndex(List list) {
        return list.size() - 1;
    }
}
