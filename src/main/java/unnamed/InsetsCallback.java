/*
 * Single-method callback whose returned WindowInsets becomes the result of the view's listener.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

/**
 * A view's insets listener as ViewInsetsUtil installs it.
 */
public interface InsetsCallback {
    WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets);
}
