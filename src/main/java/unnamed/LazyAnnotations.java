package unnamed;

/**
 * Annotations computed on first use.
 */
public final class LazyAnnotations implements Annotations {
    public final LazyValue annotations;

    public LazyAnnotations(StorageManager storageManager, SessionInvalidListener compute) {
        this.annotations = new LazyValue(storageManager, compute);
    }
}
