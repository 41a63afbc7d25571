/*
 * A single abstract method, get, so a Java lambda or method reference can implement it.
 */
package unnamed;

/**
 * A deferred value or action: get() computes it; invoke() is the same call under the function name.
 */
public interface SessionInvalidListener {
    Object get();

    default Object invoke() {
        return get();
    }
}
