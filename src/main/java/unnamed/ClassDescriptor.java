/*
 * A marker interface without members that DeclarationScope extends.
 */
package unnamed;

public interface ClassDescriptor {}
