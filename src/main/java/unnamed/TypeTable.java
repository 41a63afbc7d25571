/*
 * Empty interface, nothing declared in it.
 */
package unnamed;

public interface TypeTable {}
