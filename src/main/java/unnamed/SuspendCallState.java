/*
 * Continuation frame for SuspendCalls.call: resuming stores the result and re-enters that call
 * with this frame.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * 挂起函数调用的续体，保存恢复时传入的结果与状态标签。
 */
public final class SuspendCallState extends ContinuationImpl {

    public Object result;
    public int label;

    public SavedValue state;

    public SuspendCallState(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Only the sign bit is set, so the lower bits of label that hold the state are kept.
        this.label |= Integer.MIN_VALUE;
        return SuspendCalls.call(null, null, this);
    }
}
