/*
 * Wraps a Chain, passing getFlag to the delegate held by ForwardingWrapper while answering
 * getOption with its own fixed Option.
 */
package unnamed;

public final class OptionChain extends ForwardingWrapper {
    public final Option option;

    public OptionChain(Chain delegate, Option option) {
        super(delegate);
        this.option = option;
    }

    @Override
    public boolean getFlag() {
        return delegate.getFlag();
    }

    @Override
    public Option getOption() {
        return option;
    }
}
