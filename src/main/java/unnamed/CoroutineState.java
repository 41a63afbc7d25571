/*
 * Enum of three state markers for a suspending function call.
 */
package unnamed;

/**
 * 挂起函数调用的状态标记。
 */
public enum CoroutineState {
    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED;

    CoroutineState() {
    }
}
