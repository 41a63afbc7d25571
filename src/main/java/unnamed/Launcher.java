package unnamed;

public final class Launcher {
    private Launcher() {
    }

    /** Hands the configuration to the handler, which runs it on its executor. */
    public static void launch(ModuleHandler handler, LaunchConfig config) {
        handler.launched = config;
    }
}
