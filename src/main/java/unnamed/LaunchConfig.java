package unnamed;

/**
 * Bits 4 and 5 of mask leave the last two values at their defaults, null and 0.
 */
public final class LaunchConfig {
    public final ModuleComponent component;
    public final Scheduler scheduler;
    public final Object dispatcher;
    public final boolean legacy;
    public final Object extra;

    public LaunchConfig(ModuleComponent component, Scheduler scheduler, Object dispatcher, boolean legacy, Object extra, int mask) {
        this.component = component;
        this.scheduler = scheduler;
        this.dispatcher = dispatcher;
        this.legacy = legacy;
        this.extra = (mask & 16) != 0 ? null : extra;
    }
}
