/*
 * Empty interface, no members declared.
 */
package unnamed;

public interface TypeSubstitutor {}
