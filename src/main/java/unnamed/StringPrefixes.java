/*
 * Two nulls count as equal, one null never matches, otherwise case is ignored.
 */
package unnamed;

public final class StringPrefixes {
    public static boolean equalsIgnoreCase(String first, String second) {
        return first == null ? second == null : first.equalsIgnoreCase(second);
    }
}
