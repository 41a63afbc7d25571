package unnamed;

/**
 * A value computed once on first read. A read during its own computation gets
 * createDefaultType(false), which by default reports the recursion.
 */
public class LazyValue {
    public final StorageManager storageManager;
    public final SessionInvalidListener computation;
    public ComputationState state = ComputationState.NOT_COMPUTED;
    public Object value;

    public LazyValue(StorageManager storageManager, SessionInvalidListener computation) {
        this.storageManager = storageManager;
        this.computation = computation;
    }

    public synchronized Object getValue() {
        if (state == ComputationState.COMPUTED) {
            return value;
        }
        if (state == ComputationState.COMPUTING) {
            return createDefaultType(false);
        }
        state = ComputationState.COMPUTING;
        try {
            value = computation.get();
            state = ComputationState.COMPUTED;
            return value;
        } finally {
            if (state != ComputationState.COMPUTED) {
                state = ComputationState.NOT_COMPUTED;
            }
        }
    }

    public AbstractMask createDefaultType(boolean initial) {
        throw new IllegalStateException("Recursion detected in a lazy value");
    }
}
