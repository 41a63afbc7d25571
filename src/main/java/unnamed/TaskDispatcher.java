/*
 * Ask whether an executor needs dispatch, and hand a Runnable to it.
 */
package unnamed;

public interface TaskDispatcher {
    boolean isDispatchNeeded(LimitedExecutor executor);

    void dispatch(LimitedExecutor executor, Runnable task);
}
