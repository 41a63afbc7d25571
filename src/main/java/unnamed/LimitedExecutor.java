/*
 * Keeps a volatile worker count that the shared runningWorkers updater reads and changes
 * atomically without boxing, next to a dispatcher and a lock object.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public final class LimitedExecutor {
    /**
     * newUpdater needs workerCount to be a volatile int field of this class; otherwise class
     * initialization fails.
     */
    public static final AtomicIntegerFieldUpdater<LimitedExecutor> runningWorkers = AtomicIntegerFieldUpdater.newUpdater(LimitedExecutor.class, "workerCount");

    public volatile int workerCount;
    public TaskDispatcher dispatcher;
    public final Object workerLock = new Object();

    public Runnable nextTask() {
        return null;
    }
}
