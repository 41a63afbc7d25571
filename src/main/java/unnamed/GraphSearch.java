package unnamed;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kotlin.jvm.functions.Function1;

public final class GraphSearch {
    private GraphSearch() {
    }

    /** Visits every node reachable from the start nodes once, depth first. */
    public static void depthFirst(Collection nodes, Object neighbors, SupertypeScopeCollector collector) {
        Set visited = new HashSet();
        ArrayDeque stack = new ArrayDeque(nodes);
        while (!stack.isEmpty()) {
            Object node = stack.pop();
            if (!visited.add(node)) {
                continue;
            }
            collector.visit(node);
            for (Object next : (Collection) ((Function1) neighbors).invoke(node)) {
                stack.push(next);
            }
        }
    }
}
