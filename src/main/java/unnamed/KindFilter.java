/*
 * Empty interface; it adds no members to implementing types.
 */
package unnamed;

public interface KindFilter {}
