/*
 * Carries one public untyped executor field; Launcher.launch receives it together with a
 * LaunchConfig.
 */
package unnamed;

public final class ModuleHandler {
    public Object executor;
}
