/*
 * Empty interface whose values compare with one another.
 */
package unnamed;

public interface Timestamp extends Comparable<Timestamp> {}
