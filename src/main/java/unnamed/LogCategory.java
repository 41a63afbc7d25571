/*
 * Empty final class; instances carry no state or behavior.
 */
package unnamed;

public final class LogCategory {
}
