/*
 * Empty interface without methods.
 */
package unnamed;

public interface SuspendFunction1 {}
