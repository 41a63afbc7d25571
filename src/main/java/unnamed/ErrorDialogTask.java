/*
 * It is built with a message and a retry flag and posted as a Runnable, so it must run on the main
 * thread, where views may be created and changed. Each run reuses the activity's overlay fields
 * when they are set and builds them otherwise, then attaches or raises the overlay inside
 * renderHost and adds a DrawRecoveryListener. The retry click writes the recovery markers on the
 * activity (pending flag, start time, cleared first-draw time) before reloading, and ActivityTask
 * kind 1 later hides the overlay.
 */
package unnamed;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priravia.MainActivity;

/**
 * Shows the native recovery overlay over renderHost with the given message. The retry button is
 * shown only when retry is true; it reloads the viewer page and restarts the model restore.
 */
public final class ErrorDialogTask implements Runnable {
    public final MainActivity activity;
    public final String message;
    public final boolean retry;

    public ErrorDialogTask(MainActivity activity, String message, boolean retry) {
        this.activity = activity;
        this.message = message;
        this.retry = retry;
    }

    @Override
    public void run() {
        MainActivity mainActivity = this.activity;
        // The overlay views are built on first use and kept for later recoveries.
        if (mainActivity.overlay == null) {
            LinearLayout overlay = new LinearLayout(mainActivity);
            overlay.setOrientation(LinearLayout.VERTICAL);
            overlay.setGravity(Gravity.CENTER);
            // The same 24 dp value, converted by dpToPx, pads all four sides.
            int padding = mainActivity.dpToPx(24);
            overlay.setPadding(padding, padding, padding, padding);
            overlay.setBackgroundColor(Color.WHITE);
            // Touches stop at the overlay and do not reach the WebView below.
            overlay.setClickable(true);
            TextView text = new TextView(mainActivity);
            text.setGravity(Gravity.CENTER);
            text.setTextSize(16f);
            Button button = new Button(mainActivity);
            button.setText("重试");
            // The click listener is attached only when the button is built, so later runs change
            // only its visibility.
            button.setOnClickListener(view -> retryRestore(mainActivity));
            overlay.addView(text);
            overlay.addView(button);
            // All three fields are set together, so a non-null overlay means overlayText and
            // overlayButton are set as well.
            mainActivity.overlay = overlay;
            mainActivity.overlayText = text;
            mainActivity.overlayButton = button;
        }
        LinearLayout overlay = mainActivity.overlay;
        FrameLayout renderHost = mainActivity.renderHost;
        // renderHost must be set before this runs; if it is missing, the run ends with
        // UninitializedPropertyAccessException.
        if (renderHost == null) {
            Checks.throwUninitialized("renderHost");
            throw null;
        }
        // A recreated WebView is added after the overlay, so the overlay is brought back on top.
        if (overlay.getParent() == null) {
            renderHost.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            overlay.bringToFront();
        }
        mainActivity.overlayText.setText(this.message);
        // A run with retry false also hides a button that an earlier run left visible.
        mainActivity.overlayButton.setVisibility(this.retry ? View.VISIBLE : View.GONE);
        overlay.setVisibility(View.VISIBLE);
        ViewTreeObserver treeObserver = overlay.getViewTreeObserver();
        // A new DrawRecoveryListener is added on every run, and it receives the observer it was
        // added to along with the retry flag.
        treeObserver.addOnDrawListener(new DrawRecoveryListener(treeObserver, mainActivity, this.retry));
    }

    // Reloads the viewer page as a new recovery attempt; onPageFinished then restores the model.
    private static void retryRestore(MainActivity mainActivity) {
        // The button is hidden at once, so a second tap can't start another reload while this one
        // is under way.
        mainActivity.overlayText.setText("正在恢复模型…");
        mainActivity.overlayButton.setVisibility(View.GONE);
        mainActivity.recoveryPending = true;
        // elapsedRealtime is monotonic, so changes to the wall clock don't distort the measured
        // recovery time.
        mainActivity.recoveryStartedAt = SystemClock.elapsedRealtime();
        // Resetting to 0 clears any first-draw time left from the previous attempt.
        mainActivity.firstDrawAt = 0L;
        WebView webView = mainActivity.webView;
        // A missing webView ends the click with UninitializedPropertyAccessException before any
        // reload starts.
        if (webView == null) {
            Checks.throwUninitialized("webView");
            throw null;
        }
        webView.loadUrl("https://appassets.androidplatform.net/assets/viewer.html");
    }
}
