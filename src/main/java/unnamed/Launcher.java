/*
 * Single static entry taking a ModuleHandler together with a LaunchConfig and returning nothing.
 */
package unnamed;

public final class Launcher {
    public static void launch(ModuleHandler handler, LaunchConfig config) {
    }
}
