/*
 * Reads a state object, an active flag and the associated Tracker.
 */
package unnamed;

public interface Tracked {
    Object state();

    boolean isActive();

    Tracker tracker();
}
