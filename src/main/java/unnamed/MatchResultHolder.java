/*
 * Mutable holder for one java.util.regex.Matcher, null until a caller assigns it.
 */
package unnamed;

import java.util.regex.Matcher;

public final class MatchResultHolder {
    public Matcher matcher;
}
