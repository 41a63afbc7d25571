/*
 * Declares a flag and an option; each is read by a getter and replaced through a with-call that
 * returns a Chain.
 */
package unnamed;

public abstract class Chain {
    public abstract boolean getFlag();

    public abstract Option getOption();

    public abstract Chain withFlag(boolean flag);

    public abstract Chain withOption(Option option);
}
