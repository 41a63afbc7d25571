package unnamed;

public final class ModuleHandler {
    public final Object executor;
    public LaunchConfig launched;

    public ModuleHandler(Object executor) {
        this.executor = executor;
    }
}
