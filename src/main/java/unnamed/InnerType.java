/*
 * Marker interface with no members, returned by KotlinType.unwrapInner().
 */
package unnamed;

public interface InnerType {}
