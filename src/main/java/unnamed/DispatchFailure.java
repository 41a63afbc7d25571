/*
 * A RuntimeException that carries the cause; the dispatcher and executor are not kept.
 */
package unnamed;

public final class DispatchFailure extends RuntimeException {
    public DispatchFailure(Throwable cause, TaskDispatcher dispatcher, LimitedExecutor executor) {
        super(cause);
    }
}
