/*
 * Final class whose constructor takes an executor object and keeps no fields.
 */
package unnamed;

public final class Scheduler {
    public Scheduler(Object executor) {
    }
}
