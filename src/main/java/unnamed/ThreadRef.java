/*
 * Empty interface with nothing declared.
 */
package unnamed;

public interface ThreadRef {}
