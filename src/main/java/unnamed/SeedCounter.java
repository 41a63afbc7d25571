/*
 * Final class built from one int, which it does not keep.
 */
package unnamed;

public final class SeedCounter {
    public SeedCounter(int value) {
    }
}
