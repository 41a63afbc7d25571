/*
 * plus returns a new ArrayList that copies the list and appends the element; the input list is
 * left unchanged.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ListOps {
    public static ArrayList plus(List list, Object element) {
        ArrayList result = new ArrayList(list);
        result.add(element);
        return result;
    }
}
