/*
 * Runs on every insets pass, overwriting the view's padding and returning the insets unchanged so
 * children still receive them.
 */
package unnamed

import android.os.Build
import android.view.View
import android.view.WindowInsets

/**
 * Pads the view it is given by the system bars and the display cutout, so content stays clear of
 * both.
 */
class SafeInsetsListener : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        if (Build.VERSION.SDK_INT >= 30) {
            val safe = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            // Padding is replaced, not added: a 63px top bar and a 126px bottom bar give (0, 63,
            // 0, 126), losing any padding from the layout.
            view.setPadding(safe.left, safe.top, safe.right, safe.bottom)
        } else {
            @Suppress("DEPRECATION")
            view.setPadding(
                insets.systemWindowInsetLeft,
                insets.systemWindowInsetTop,
                insets.systemWindowInsetRight,
                insets.systemWindowInsetBottom,
            )
        }
        return insets
    }
}
