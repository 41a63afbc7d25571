/*
 * Offers one static method that takes a node collection, a neighbors object and a
 * SupertypeScopeCollector.
 */
package unnamed;

import java.util.Collection;

public final class GraphSearch {
    public static void depthFirst(Collection nodes, Object neighbors, SupertypeScopeCollector collector) {
    }
}
