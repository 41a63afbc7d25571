package unnamed;

public final class SeedCounter {
    public int value;

    public SeedCounter(int value) {
        this.value = value;
    }
}
