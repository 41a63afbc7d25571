package unnamed;

import android.os.SystemClock;
import android.util.Log;
import android.view.ViewTreeObserver;

import com.priravia.MainActivity;

/**
 * 首次绘制后移除自身，并记录原生提示页绘制提交的时间。
 */
public final class DrawRecoveryListener implements ViewTreeObserver.OnDrawListener {
    public final ViewTreeObserver treeObserver;
    public final MainActivity activity;
    public final boolean retryEnabled;

    public DrawRecoveryListener(
            ViewTreeObserver treeObserver,
            MainActivity activity,
            boolean retryEnabled) {
        this.treeObserver = treeObserver;
        this.activity = activity;
        this.retryEnabled = retryEnabled;
    }

    @Override
    public void onDraw() {
        // Removing from a dead observer throws, so it is checked first; the listener thus runs
        // once per observer. Removing inside onDraw throws too, so it is posted to run after it.
        activity.getWindow().getDecorView().post(() -> {
            if (treeObserver.isAlive()) treeObserver.removeOnDrawListener(this);
        });
        // firstDrawAt 0 means no draw recorded yet; later draws never overwrite the first
        // timestamp.
        if (activity.firstDrawAt != 0) return;
        // elapsedRealtime counts since boot including deep sleep, matching recoveryStartedAt for the
        // elapsed difference.
        activity.firstDrawAt = SystemClock.elapsedRealtime();
        Log.i("STEPVIEW", "renderer recovery stage=native_prompt_draw_submitted"
                + " uptimeMs=" + activity.firstDrawAt
                + " elapsedMs=" + (activity.firstDrawAt - activity.recoveryStartedAt)
                + " promptAtElapsedMs=" + activity.firstDrawAt
                + " retryEnabled=" + retryEnabled);
    }
}
