/*
 * Empty interface, nothing declared.
 */
package unnamed;

public interface VersionRequirementTable {}
