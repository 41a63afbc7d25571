/*
 * SessionInvalidListener whose constructors take a kind and one or two objects, and whose get()
 * returns null.
 */
package unnamed;

public final class IndexedFunction implements SessionInvalidListener {
    public IndexedFunction(int kind, Object first) {
    }

    public IndexedFunction(int kind, Object first, Object second) {
    }

    @Override
    public Object get() {
        return null;
    }
}
