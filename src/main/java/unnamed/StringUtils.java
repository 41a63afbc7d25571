/*
 * Static string helpers: last character, search, containment, text after a delimiter, blank check.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class StringUtils {
    private StringUtils() {
    }

    public static char lastChar(String text) {
        if (text.isEmpty()) {
            throw new NoSuchElementException("Char sequence is empty.");
        }
        return text.charAt(text.length() - 1);
    }

    /** indexOf from startIndex; mask is the default-argument mask of the call and changes nothing. */
    public static int indexOf$default(String text, char c, int startIndex, int mask) {
        return text.indexOf(c, startIndex);
    }

    public static boolean contains(String text, String other, boolean ignoreCase) {
        // Lowering both sides with Locale.ROOT keeps the result independent of the device
        // language; "Part.STEP" contains "step" gives true.
        return ignoreCase ? text.toLowerCase(java.util.Locale.ROOT).contains(other.toLowerCase(java.util.Locale.ROOT)) : text.contains(other);
    }

    /** The part after the last delimiter, or the whole text when there is none. */
    public static String substringAfterLast(String text, char delimiter) {
        // For "a/b/c.step" and '/' the result is "c.step"; with no '/', lastIndexOf gives -1 and
        // substring(0) keeps all.
        return text.substring(text.lastIndexOf(delimiter) + 1);
    }

    public static boolean isBlank(CharSequence text) {
        // An empty sequence has nothing to check, so it counts as blank.
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
