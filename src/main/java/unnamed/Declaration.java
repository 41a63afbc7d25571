/*
 * An interface without members that ClassDescriptorBase implements.
 */
package unnamed;

public interface Declaration {}
