/*
 * Mutable pair of public fields holding an untyped value and a Tracker, both null until assigned.
 */
package unnamed;

public final class HolderState {
    public Object value;
    public Tracker tracker;
}
