/*
 * A class without members that exposes one shared instance as EMPTY.
 */
package unnamed;

public final class ByteBlock {
    public static final ByteBlock EMPTY = new ByteBlock();
}
