/*
 * Holds nothing: the constructor ignores its value, flag and mask arguments.
 */
package unnamed;

public final class AbstractMask {
    public AbstractMask(Object value, boolean flag, int mask) {
    }
}
