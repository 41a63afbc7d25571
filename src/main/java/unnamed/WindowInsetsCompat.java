package unnamed;

import android.view.WindowInsets;

/**
 * Window insets as the app sees them, over the platform's insets.
 */
public final class WindowInsetsCompat {
    public final WindowInsets platformInsets;

    public WindowInsetsCompat(WindowInsets platformInsets) {
        this.platformInsets = platformInsets;
    }
}
