/*
 * A Chain that wraps a delegate. unwrap returns the delegate, and withFlag and withOption return
 * this unchanged when the requested value is already in effect.
 */
package unnamed;

public abstract class ForwardingWrapper extends BaseChain {
    public final Chain delegate;

    public ForwardingWrapper(Chain delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Chain withFlag(boolean flag) {
        if (flag == getFlag()) {
            return this;
        }
        // A new flag is applied to the delegate, and this wrapper's option is then reapplied to
        // the result so the option is kept.
        return this.delegate.withFlag(flag).withOption(getOption());
    }

    @Override
    public final Chain withOption(Option option) {
        option.getClass();
        if (option == getOption()) {
            return this;
        }
        // A new option wraps this chain rather than the delegate, so options stack one over
        // another.
        return new OptionChain(this, option);
    }

    @Override
    public final Chain unwrap() {
        return this.delegate;
    }
}
