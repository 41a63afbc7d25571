/*
 * Empty final class with no state or methods.
 */
package unnamed;

public final class PropertyImpl {
}
