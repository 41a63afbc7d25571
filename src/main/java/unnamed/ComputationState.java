/*
 * Names three states, in order: not computed, computing and computed.
 */
package unnamed;

public enum ComputationState {
    NOT_COMPUTED,
    COMPUTING,
    COMPUTED
}
