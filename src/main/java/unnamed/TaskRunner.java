/*
 * Worker loop for a LimitedExecutor: it runs the current task, then takes the next from
 * executor.nextTask() until that returns null. A throwing task goes to the shared exception
 * handler and does not stop the loop. Any throwable that escapes the loop decrements
 * runningWorkers under workerLock and is then rethrown.
 */
package unnamed;

import kotlin.coroutines.EmptyCoroutineContext;

/**
 * 在受限执行器上循环执行任务；连续执行 16 个任务后，如调度器需要则重新调度自身以让出线程。
 */
public final class TaskRunner implements Runnable {

    public Runnable task;

    public final LimitedExecutor executor;

    /**
     * 初始化执行器
     * @param executor 所属执行器
     * @param task 目标执行 任务
     */
    public TaskRunner(LimitedExecutor executor, Runnable task) {
        this.executor = executor;
        this.task = task;
    }

    @Override
    public final void run() {
        try {
            int loopCounter = 0;
            while (true) {
                try {
                    this.task.run();
                } catch (Throwable error) {
                    SharedUtils.handleException(EmptyCoroutineContext.INSTANCE, error);
                }
                Runnable next = this.executor.nextTask();
                if (next == null) {
                    return;
                }
                this.task = next;
                loopCounter++;
                // loopCounter counts handovers: after the 16th next task is taken, the dispatcher
                // is asked whether to yield; below that the loop continues without asking.
                if (loopCounter < 16) {
                    continue;
                }
                LimitedExecutor owner = this.executor;
                TaskDispatcher dispatcher = owner.dispatcher;
                boolean dispatchNeeded;
                try {
                    dispatchNeeded = dispatcher.isDispatchNeeded(owner);
                } catch (Throwable error) {
                    // A failing isDispatchNeeded is wrapped in DispatchFailure, which the outer
                    // catch then treats like any other escape.
                    throw new DispatchFailure(error, dispatcher, owner);
                }
                if (dispatchNeeded) {
                    LimitedExecutor current = this.executor;
                    // The pending task is already in this.task, so the re-dispatched runner starts
                    // with it and its counter starts again at zero.
                    SharedUtils.dispatchSafely(current.dispatcher, current, this);
                    return;
                }
            }
        } catch (Throwable error) {
            LimitedExecutor owner = this.executor;
            synchronized (owner.workerLock) {
                LimitedExecutor.runningWorkers.decrementAndGet(owner);
            }
            // The worker count is lowered before rethrowing, so this runner no longer counts as
            // running.
            throw rethrow(error);
        }
    }

    // 绕过受检异常检查，原样重新抛出
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
