/*
 * An interface with no members that serves as a type marker.
 */
package unnamed;

public interface ClassDescriptorLike {}
