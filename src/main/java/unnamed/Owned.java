/*
 * Interface for anything that reports its Owner through owner().
 */
package unnamed;

public interface Owned {
    Owner owner();
}
