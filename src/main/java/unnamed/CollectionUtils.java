/*
 * Gives a Collection's real size and defaultSize for any other Iterable: an ArrayList of 3 gives
 * 3.
 */
package unnamed;

import java.util.Collection;

public final class CollectionUtils {
    public static int collectionSizeOrDefault(Iterable iterable, int defaultSize) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : defaultSize;
    }
}
