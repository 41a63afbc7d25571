/*
 * Final class with no members, taken as the host by WindowInsetsImpl.
 */
package unnamed;

public final class WindowInsetsCompat {
}
