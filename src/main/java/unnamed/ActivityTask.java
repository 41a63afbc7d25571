/*
 * A Runnable that carries the activity and a kind code, and is posted to the main thread to change
 * the recovery overlay's visibility.
 */
package unnamed;

import android.view.View;
import android.widget.LinearLayout;

import com.priravia.MainActivity;

/**
 * Recovery UI step posted to the main thread. Kind 1 hides the recovery overlay.
 */
public final class ActivityTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public ActivityTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        // The overlay field is read when run executes, not at construction, so an overlay built
        // after posting is still found; any kind other than 1 changes nothing.
        LinearLayout overlay = this.activity.overlay;
        // The overlay exists only once ErrorDialogTask has shown it.
        if (this.kind == 1 && overlay != null) {
            overlay.setVisibility(View.GONE);
        }
    }
}
