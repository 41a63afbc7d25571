/*
 * Empty final class; LaunchConfig takes an instance of it in its constructor.
 */
package unnamed;

public final class ModuleComponent {
}
