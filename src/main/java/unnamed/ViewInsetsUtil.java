/*
 * Helpers for window-insets listeners kept in view tags. dispatchInsets calls the listener stored
 * under the insets-animation callback tag, if there is one. setInsetsListener installs a wrapper
 * around the callback as the view's insets listener.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import com.priravia.R;

public abstract class ViewInsetsUtil {
    public static void dispatchInsets(WindowInsets windowInsets, View view) {
        View.OnApplyWindowInsetsListener onApplyWindowInsetsListener = (View.OnApplyWindowInsetsListener) view.getTag(R.id.tag_window_insets_animation_callback);
        if (onApplyWindowInsetsListener != null) {
            onApplyWindowInsetsListener.onApplyWindowInsets(view, windowInsets);
        }
    }

    public static void setInsetsListener(View view, InsetsCallback insetsCallback) {
        InsetsListenerWrapper insetsListenerWrapper = insetsCallback != null ? new InsetsListenerWrapper(view, insetsCallback) : null;
        // Below API 30 the wrapper, or null when clearing, is also recorded under the on-apply
        // listener tag.
        if (Build.VERSION.SDK_INT < 30) {
            view.setTag(R.id.tag_on_apply_window_listener, insetsListenerWrapper);
        }
        // When the compat-dispatch tag is set, the view's own listener is left untouched.
        if (view.getTag(R.id.tag_compat_insets_dispatch) != null) {
            return;
        }
        if (insetsListenerWrapper != null) {
            view.setOnApplyWindowInsetsListener(insetsListenerWrapper);
        } else {
            // Clearing with a null callback reinstalls the listener stored under the
            // insets-animation callback tag, which may itself be null.
            view.setOnApplyWindowInsetsListener((View.OnApplyWindowInsetsListener) view.getTag(R.id.tag_window_insets_animation_callback));
        }
    }
}
