/*
 * Final class built from an int kind and one argument, storing neither.
 */
package unnamed;

public final class ScopeLambda {
    public ScopeLambda(int kind, Object argument) {
    }
}
