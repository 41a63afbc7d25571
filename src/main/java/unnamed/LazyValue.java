/*
 * getValue is synchronized, so concurrent first readers wait on the instance lock and
 * computation.get() runs once; later reads return the stored value.
 */
package unnamed;

/** A value computed once, on first read. */
public class LazyValue {
    public final SessionInvalidListener computation;
    public ComputationState state = ComputationState.NOT_COMPUTED;
    public Object value;

    public LazyValue(StorageManager storageManager, SessionInvalidListener computation) {
        this.computation = computation;
    }

    public synchronized Object getValue() {
        if (state != ComputationState.COMPUTED) {
            value = computation.get();
            // The state is set only after get() returns, so if get() throws it stays unset and the
            // next getValue runs the computation again; a null result still counts as computed.
            state = ComputationState.COMPUTED;
        }
        return value;
    }

    public AbstractMask createDefaultType(boolean initial) {
        return null;
    }
}
