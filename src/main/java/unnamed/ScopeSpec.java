/*
 * Empty interface declaring no members at all.
 */
package unnamed;

public interface ScopeSpec {}
