/*
 * Implements Owned and Tracked over BaseHolder by reading state and tracker from the HolderState
 * that subclasses return from holder(). owner() is null, and isActive() calls resolveScope,
 * discards its result and returns false.
 */
package unnamed;

public abstract class AbstractHolder extends BaseHolder implements Owned, Tracked {
    @Override
    public final Owner owner() {
        return null;
    }

    @Override
    public final Object state() {
        return holder().value;
    }

    @Override
    public final boolean isActive() {
        resolveScope();
        return false;
    }

    @Override
    public final Tracker tracker() {
        return holder().tracker;
    }

    public abstract ResolvedScope resolveScope();

    public abstract HolderState holder();
}
