/*
 * Holds an android.graphics.Insets exactly as given; fromPlatform is a static shorthand for the
 * constructor.
 */
package unnamed;

public final class Insets {
    public final android.graphics.Insets platform;

    public Insets(android.graphics.Insets platform) {
        this.platform = platform;
    }

    public static Insets fromPlatform(android.graphics.Insets insets) {
        return new Insets(insets);
    }
}
