package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * Runs queued tasks through a dispatcher; runningWorkers counts the TaskRunners at work.
 */
public final class LimitedExecutor {
    public static final AtomicIntegerFieldUpdater<LimitedExecutor> runningWorkers = AtomicIntegerFieldUpdater.newUpdater(LimitedExecutor.class, "workerCount");

    public volatile int workerCount;
    public final TaskDispatcher dispatcher;
    public final Object workerLock = new Object();
    public final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();

    public LimitedExecutor(TaskDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /** The next queued task, or null when the queue is empty. */
    public Runnable nextTask() {
        return queue.poll();
    }
}
