package unnamed;

public final class Version implements Comparable<Version> {
    public final int[] parts;

    public Version(int... parts) {
        this.parts = parts;
    }

    /** Compares part by part; a missing part counts as 0. */
    @Override
    public int compareTo(Version other) {
        int n = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < n; i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }
}
