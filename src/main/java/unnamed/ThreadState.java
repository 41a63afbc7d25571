/*
 * Five constants, declared from CPU_ACQUIRED to TERMINATED; their ordinals follow this order.
 */
package unnamed;

public enum ThreadState {
    CPU_ACQUIRED,
    BLOCKING,
    PARKING,
    DORMANT,
    TERMINATED
}
