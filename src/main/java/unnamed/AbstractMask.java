package unnamed;

/**
 * A value with a flag; bit 1 of mask means the flag was left at its default, false.
 */
public final class AbstractMask {
    public final Object value;
    public final boolean flag;

    public AbstractMask(Object value, boolean flag, int mask) {
        this.value = value;
        this.flag = (mask & 2) != 0 ? false : flag;
    }
}
