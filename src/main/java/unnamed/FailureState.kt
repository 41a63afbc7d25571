/*
 * Built from a cause and a handled flag; neither is exposed as a property.
 */
package unnamed

class FailureState(cause: Throwable, handled: Boolean)
