/*
 * Supplies a value on demand for its owner, with kind choosing the source.
 */
package unnamed;

public final class LazyValueSupplier implements SessionInvalidListener {

    public final int kind;

    public final AbstractHolder owner;

    public LazyValueSupplier(AbstractHolder owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object get() {
        int kind = this.kind;
        AbstractHolder owner = this.owner;
        switch (kind) {
            case 0:
                // Kind 0 returns the parent host's cached stored value, or creates a default from
                // that store under JobKeyHolder.KEY when nothing is cached.
                StoredValue current = owner.getParentHost().getStore().getCached();
                return current == null ? FactoryUtils.createDefault(owner.getParentHost().getStore(), JobKeyHolder.KEY) : current;
            default:
                return SharedUtils.resolveFor(owner, false);
        }
    }
}
