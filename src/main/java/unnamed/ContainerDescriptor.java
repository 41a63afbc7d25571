/*
 * A DeclarationDescriptor subtype with no members beyond getName.
 */
package unnamed;

public interface ContainerDescriptor extends DeclarationDescriptor {}
