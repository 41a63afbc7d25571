/*
 * A WebViewClient that serves bundled assets to the activity's WebView and rebuilds that WebView
 * after its renderer process is lost. onRenderProcessGone destroys the dead view, attaches a new
 * one, sets recoveryPending and loads viewer.html. onPageFinished then either reports readiness or
 * runs a script asking the page to restore the saved model under a fresh token. onReceivedError
 * and onReceivedHttpError clear the token and show an error dialog when the recovery page fails to
 * load. All state is shared through fields of the given MainActivity.
 */
package unnamed;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.priravia.MainActivity;

import java.util.UUID;

import org.json.JSONObject;

public final class RendererRecoveryClient extends WebViewClient {
    /**
     * Holds the shared recovery state: webView, renderHost, recoveryPending, recoveryToken,
     * recoveryStartedAt, firstDrawAt and the saved model hash, URL and name.
     */
    public final MainActivity activity;

    public RendererRecoveryClient(MainActivity mainActivity) {
        super();
        this.activity = mainActivity;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        try {
            webView.getClass();
            super.onPageFinished(webView, url);
            MainActivity mainActivity = this.activity;
            WebView current = mainActivity.webView;
            // Every callback here requires the activity's webView to be set; a null value takes
            // the throwUninitialized path.
            if (current == null) {
                Checks.throwUninitialized("webView");
                throw null;
            }
            // Only the current WebView counts. recoveryPending is set in onRenderProcessGone and
            // cleared here, so the restore runs once per recovery.
            if (webView == current && mainActivity.recoveryPending) {
                mainActivity.recoveryPending = false;
                String modelHash = mainActivity.modelHash;
                String modelUrl = mainActivity.modelUrl;
                String modelName = mainActivity.modelName;
                // A fresh random token names this restore attempt. It is stored on the activity
                // and passed to both the page's restore function and the fallback callback.
                String token = UUID.randomUUID().toString();
                token.getClass();
                mainActivity.recoveryToken = token;
                // With no saved hash or URL there is nothing to restore. The page is told only
                // whether a model is open in the engine, meaning measureHandle is non-zero.
                if (modelHash == null || modelUrl == null) {
                    mainActivity.recoveryToken = null;
                    // Sends {"ready": true} or {"ready": false} to window.onMeasureReady,
                    // depending on measureHandle.
                    Strings.evaluateJs("window.onMeasureReady(", new JSONObject().put("ready", mainActivity.measureHandle != 0L), ");", webView, null);
                    mainActivity.runOnUiThread(new ActivityTask(mainActivity, 1));
                    Log.i("STEPVIEW", "renderer recovery stage=page_restored_without_model elapsedMs=" + (SystemClock.elapsedRealtime() - this.activity.recoveryStartedAt));
                    return;
                }
                // JSONObject.quote turns each string into a quoted literal with escaping, so
                // quotes or backslashes in a model name or URL stay inside their argument.
                String quotedToken = JSONObject.quote(token);
                String quotedUrl = JSONObject.quote(modelUrl);
                String quotedName = JSONObject.quote(modelName);
                String quotedHash = JSONObject.quote(modelHash);
                // A URL containing "/cache/" passes true as the last argument.
                boolean cached = StringUtils.contains(modelUrl, "/cache/", false);
                // The script calls restoreRendererSession(url, name, hash, token, cached) when the
                // page defines it. Otherwise it calls Android.onRendererRecoveryComplete with the
                // token and an error JSON whose reason is RECOVERY_ORCHESTRATOR_UNAVAILABLE. The
                // trailing true gives the script a plain final value.
                StringBuilder sb = new StringBuilder("if(typeof window.restoreRendererSession==='function'){window.restoreRendererSession(");
                sb.append(quotedUrl);
                sb.append(",");
                sb.append(quotedName);
                sb.append(",");
                Strings.appendAll(sb, quotedHash, ",", quotedToken, ",");
                String script = sb.append(cached).append(");}else{Android.onRendererRecoveryComplete(").append(quotedToken).append(",JSON.stringify({restored:false,status:'error',reason:'RECOVERY_ORCHESTRATOR_UNAVAILABLE'}));}true").toString();
                Log.i("STEPVIEW", "renderer recovery stage=model_restore_started uptimeMs=" + SystemClock.elapsedRealtime() + " elapsedMs=" + (SystemClock.elapsedRealtime() - this.activity.recoveryStartedAt) + " token=" + token + " model=" + modelName);
                // No result callback is passed, so the script's value is discarded.
                webView.evaluateJavascript(script, null);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        webView.getClass();
        webResourceRequest.getClass();
        webResourceError.getClass();
        super.onReceivedError(webView, webResourceRequest, webResourceError);
        WebView current = this.activity.webView;
        if (current == null) {
            Checks.throwUninitialized("webView");
            throw null;
        }
        // Only a main-frame failure on the current WebView during a pending recovery counts.
        // recoveryPending is not cleared here, so it stays set after the dialog.
        if (webView == current && webResourceRequest.isForMainFrame() && this.activity.recoveryPending) {
            this.activity.recoveryToken = null;
            MainActivity mainActivity = this.activity;
            // ErrorDialogTask gets true here, while the progress message in onRenderProcessGone
            // passes false.
            mainActivity.runOnUiThread(new ErrorDialogTask(mainActivity, "恢复页面加载失败（" + webResourceError.getDescription() + "）。请重试，或重新选择模型文件。", true));
            Log.w("STEPVIEW", "renderer recovery stage=page_load_failed code=" + webResourceError.getErrorCode() + " description=" + webResourceError.getDescription());
        }
    }

    @Override
    public final void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        webView.getClass();
        webResourceRequest.getClass();
        webResourceResponse.getClass();
        super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
        WebView current = this.activity.webView;
        if (current == null) {
            Checks.throwUninitialized("webView");
            throw null;
        }
        if (webView == current && webResourceRequest.isForMainFrame() && this.activity.recoveryPending) {
            this.activity.recoveryToken = null;
            MainActivity mainActivity = this.activity;
            // The HTTP status code is joined between the two halves of the message.
            mainActivity.runOnUiThread(new ErrorDialogTask(mainActivity, Strings.joinStatus(webResourceResponse.getStatusCode(), "恢复页面加载失败（HTTP ", "）。请重试，或重新选择模型文件。"), true));
            Log.w("STEPVIEW", "renderer recovery stage=page_http_error status=" + webResourceResponse.getStatusCode());
        }
    }

    @Override
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        webView.getClass();
        renderProcessGoneDetail.getClass();
        // One timestamp taken up front serves the log, the new recoveryStartedAt and the final
        // elapsed time.
        long now = SystemClock.elapsedRealtime();
        // elapsedMs is 0 when no earlier recovery start is recorded, that is, when recoveryStartedAt
        // is 0.
        Log.w("STEPVIEW", "renderer recovery stage=gone uptimeMs=" + now + " crashed=" + renderProcessGoneDetail.didCrash() + " priority=" + renderProcessGoneDetail.rendererPriorityAtExit() + " elapsedMs=" + (this.activity.recoveryStartedAt == 0L ? 0L : now - this.activity.recoveryStartedAt));
        MainActivity mainActivity = this.activity;
        WebView current = mainActivity.webView;
        if (current == null) {
            Checks.throwUninitialized("webView");
            throw null;
        }
        // A lost WebView that is no longer the current one is only detached and destroyed, and no
        // recovery starts.
        if (webView != current) {
            ViewParent parent = webView.getParent();
            ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            if (viewGroup != null) {
                viewGroup.removeView(webView);
            }
            webView.destroy();
            // Returning true tells WebView the loss was handled, so the app process is not killed.
            return true;
        }
        // recoveryPending arms onPageFinished and both error handlers, recoveryStartedAt is the
        // base for their elapsed times, and firstDrawAt is reset to zero.
        mainActivity.recoveryPending = true;
        mainActivity.recoveryStartedAt = now;
        mainActivity.firstDrawAt = 0L;
        // The dead view is removed from its parent and destroyed before the replacement is created
        // and added.
        ViewParent parent = webView.getParent();
        ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        if (viewGroup != null) {
            viewGroup.removeView(webView);
        }
        webView.destroy();
        // The replacement is stored on the activity before it loads anything, so the identity
        // checks in the other callbacks compare against it.
        mainActivity.webView = mainActivity.createWebView();
        ViewGroup renderHost = mainActivity.renderHost;
        if (renderHost == null) {
            Checks.throwUninitialized("renderHost");
            throw null;
        }
        WebView recreated = mainActivity.webView;
        if (recreated == null) {
            Checks.throwUninitialized("webView");
            throw null;
        }
        renderHost.addView(recreated, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // didCrash chooses between a message for a renderer crash and one for the system
        // reclaiming the renderer.
        mainActivity.runOnUiThread(new ErrorDialogTask(mainActivity, renderProcessGoneDetail.didCrash() ? "3D 渲染异常，正在恢复模型…" : "系统回收了 3D 渲染器，正在恢复模型…", false));
        WebView reloaded = mainActivity.webView;
        if (reloaded == null) {
            Checks.throwUninitialized("webView");
            throw null;
        }
        // The page is fetched from the asset host through shouldInterceptRequest, and its
        // onPageFinished continues the recovery.
        reloaded.loadUrl("https://appassets.androidplatform.net/assets/viewer.html");
        Log.i("STEPVIEW", "renderer recovery stage=webview_recreated uptimeMs=" + SystemClock.elapsedRealtime() + " elapsedMs=" + (SystemClock.elapsedRealtime() - now));
        return true;
    }

    /**
     * Handles only https requests to appassets.androidplatform.net. The first mapping whose prefix
     * starts the path gets the rest of the path; for example, prefix /assets/ turns
     * /assets/viewer.html into viewer.html. Requests no mapping claims return null and load
     * normally.
     */
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        webView.getClass();
        webResourceRequest.getClass();
        AssetLoader routeTable = this.activity.router;
        Uri url = webResourceRequest.getUrl();
        for (AssetPathMapping assetPathMapping : routeTable.mappings) {
            assetPathMapping.getClass();
            String prefix = assetPathMapping.pathPrefix;
            AssetHandler assetHandler = (!url.getScheme().equals("https") || !url.getAuthority().equals("appassets.androidplatform.net") || !url.getPath().startsWith(prefix)) ? null : assetPathMapping.handler;
            if (assetHandler != null) {
                return assetHandler.open(url.getPath().replaceFirst(prefix, ""));
            }
        }
        return null;
    }

    // passes checked exceptions such as JSONException on unchanged
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
