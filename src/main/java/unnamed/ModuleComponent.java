package unnamed;

public final class ModuleComponent {
    public final String[] data;
    public final String[] strings;

    public ModuleComponent(String[] data, String[] strings) {
        this.data = data;
        this.strings = strings;
    }
}
