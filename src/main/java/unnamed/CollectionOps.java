/*
 * Wrappers that Java code can call, each passing its argument unchanged to the matching Kotlin
 * CollectionsKt helper.
 */
package unnamed;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

public final class CollectionOps {
    public static Object single(List list) {
        // Throws when the list is empty or holds more than one element.
        return CollectionsKt.single(list);
    }

    public static List toList(Iterable iterable) {
        return CollectionsKt.toList(iterable);
    }

    public static Set toMutableSet(Iterable iterable) {
        // Unlike toSet, the result is always a new mutable set that the caller may change.
        return CollectionsKt.toMutableSet(iterable);
    }

    public static Set toSet(Iterable iterable) {
        return CollectionsKt.toSet(iterable);
    }

    public static boolean addAll(Collection collection, Iterable elements) {
        // Returns true only when at least one element was actually added to the collection.
        return CollectionsKt.addAll(collection, elements);
    }
}
