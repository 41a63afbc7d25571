/*
 * Fills a shared mutable set with every character of the string in the static block, once when the
 * class loads, so membership tests take boxed Character values.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public final class HttpTokens {
    /** Characters that force a parameter value into quotes. */
    public static final Set<Character> SEPARATORS = new HashSet<>();

    static {
        for (char c : "()<>@,;:\\\"/[]?={} \t\r\n".toCharArray()) {
            SEPARATORS.add(c);
        }
    }
}
