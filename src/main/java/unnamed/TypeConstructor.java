/*
 * Empty interface declaring no members.
 */
package unnamed;

public interface TypeConstructor {}
