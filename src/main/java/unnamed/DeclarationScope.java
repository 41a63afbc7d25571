/*
 * Joins ClassDescriptor and ScopeOwner into one type without adding members.
 */
package unnamed;

public interface DeclarationScope extends ClassDescriptor, ScopeOwner {}
