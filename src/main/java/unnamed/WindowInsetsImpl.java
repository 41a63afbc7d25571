/*
 * Keeps the platform WindowInsets in platformInsets; the host is not stored. An open class with
 * gesture and tappable inset getters and a setter for system window insets, so subclasses can
 * override them.
 */
package unnamed;

import android.view.WindowInsets;

public class WindowInsetsImpl {
    public final WindowInsets platformInsets;

    public WindowInsetsImpl(WindowInsetsCompat host, WindowInsets platformInsets) {
        this.platformInsets = platformInsets;
    }

    public Insets getMandatorySystemGestureInsets() {
        return null;
    }

    public Insets getSystemGestureInsets() {
        return null;
    }

    public Insets getTappableElementInsets() {
        return null;
    }

    public void setSystemWindowInsets(Insets systemWindowInsets) {
    }
}
