package unnamed;

import android.view.WindowInsets;

/**
 * Reads the insets from the platform insets; subclasses may cache them.
 */
public class WindowInsetsImpl {
    public final WindowInsetsCompat host;
    public final WindowInsets platformInsets;

    public WindowInsetsImpl(WindowInsetsCompat host, WindowInsets platformInsets) {
        this.host = host;
        this.platformInsets = platformInsets;
    }

    public Insets getMandatorySystemGestureInsets() {
        return Insets.fromPlatform(platformInsets.getMandatorySystemGestureInsets());
    }

    public Insets getSystemGestureInsets() {
        return Insets.fromPlatform(platformInsets.getSystemGestureInsets());
    }

    public Insets getTappableElementInsets() {
        return Insets.fromPlatform(platformInsets.getTappableElementInsets());
    }

    // The platform insets are immutable, so there is nothing to set.
    public void setSystemWindowInsets(Insets systemWindowInsets) {
    }
}
