/*
 * Ordered part by part with Arrays.compare: 1.2 sorts before 1.2.0, and 1.2 before 1.10.
 */
package unnamed;

import java.util.Arrays;

public final class Version implements Comparable<Version> {
    public final int[] parts;

    public Version(int... parts) {
        this.parts = parts;
    }

    @Override
    public int compareTo(Version other) {
        return Arrays.compare(parts, other.parts);
    }
}
