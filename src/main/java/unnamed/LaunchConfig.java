/*
 * Built from a ModuleComponent, a Scheduler, a dispatcher, a legacy flag, extra data and a bit
 * mask.
 */
package unnamed;

public final class LaunchConfig {
    public LaunchConfig(ModuleComponent component, Scheduler scheduler, Object dispatcher, boolean legacy, Object extra, int mask) {
    }
}
