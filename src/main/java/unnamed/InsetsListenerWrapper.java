/*
 * Listener adapter: the platform calls onApplyWindowInsets, which may run a dispatch step on older
 * API levels and then returns whatever the stored InsetsCallback returns.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * Puts an InsetsCallback on a view. Below API 30 the insets are first forwarded to the listener
 * kept under the animation-callback tag.
 */
public final class InsetsListenerWrapper implements View.OnApplyWindowInsetsListener {
    public final View view;
    public final InsetsCallback callback;

    public InsetsListenerWrapper(View view, InsetsCallback callback) {
        this.view = view;
        this.callback = callback;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets windowInsets) {
        // The view captured at construction goes to dispatchInsets, while the callback gets the v
        // the platform passed; both see the same insets object.
        if (Build.VERSION.SDK_INT < 30) {
            ViewInsetsUtil.dispatchInsets(windowInsets, this.view);
        }
        return this.callback.onApplyWindowInsets(v, windowInsets);
    }
}
