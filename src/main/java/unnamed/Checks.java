/*
 * Small runtime helpers: an equality check that accepts null, and the thrower used for a lateinit
 * property that is missing.
 */
package unnamed;

import kotlin.UninitializedPropertyAccessException;

public final class Checks {
    private Checks() {
    }

    public static boolean areEqual(Object first, Object second) {
        // Two nulls are equal and a null never equals a non-null value; otherwise first.equals
        // decides.
        return first == null ? second == null : first.equals(second);
    }

    /** Always throws, so the caller's following {@code throw null} is never reached. */
    public static void throwUninitialized(String propertyName) {
        throw new UninitializedPropertyAccessException("lateinit property " + propertyName + " has not been initialized");
    }
}
