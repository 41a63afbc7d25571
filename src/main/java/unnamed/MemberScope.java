/*
 * Marker interface with no members, returned by KotlinType.getMemberScope().
 */
package unnamed;

public interface MemberScope {}
