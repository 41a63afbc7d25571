/*
 * Hosts a WebView that loads the viewer page and connects it to native code: the page calls a
 * JsBridge exposed as window.Android, and the nativeOn* methods here do the work and answer
 * through window.onXxx JavaScript calls. Most of the work runs as coroutines on a main-dispatcher
 * scope, which call the auth, entitlement and billing objects or MeasurementEngine and switch to
 * the IO dispatcher where needed. Construction registers the file-pick result callback and builds
 * the path router; onCreate must then create the views and the lateinit managers before it loads
 * the page, because bridge callbacks read them. Payment starts on a mock gateway until
 * retryPaymentBackend reaches the HTTP backend and swaps in a BillingClient for both this class
 * and entitlementManager.
 */
package com.priravia

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.UUID
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import unnamed.ActivityCallback
import unnamed.AssetLoader
import unnamed.AssetPathMapping
import unnamed.AuthManager
import unnamed.BackCallbackBridge
import unnamed.BackHandlerEntry
import unnamed.BackPressHandler
import unnamed.BaseActivity
import unnamed.BillingApi
import unnamed.BillingClient
import unnamed.Entitlement
import unnamed.EntitlementManager
import unnamed.FileTooLargeException
import unnamed.GatewayProbe
import unnamed.JobKeyHolder
import unnamed.JsBridge
import unnamed.LifecycleBackObserver
import unnamed.LifecycleContainer
import unnamed.LocalPathHandler
import unnamed.MockPaymentGateway
import unnamed.PathEntry
import unnamed.PendingPayment
import unnamed.PickContract
import unnamed.PickResultCallback
import unnamed.ProgressReporter
import unnamed.RandomCodeGenerator
import unnamed.RendererRecoveryClient
import unnamed.ResultLauncher
import unnamed.ResultObserver
import unnamed.ResumeJob
import unnamed.SafeInsetsListener
import unnamed.StartupTask
import unnamed.TrialLicenseManager
import unnamed.UiRunnable
import com.priravia.engine.measure.MeasurementEngine
import kotlinx.coroutines.coroutineScope
import unnamed.ActivityTask
import unnamed.ErrorDialogTask
import unnamed.MeasurementPointsTask
import unnamed.MeasurementSuspend
import unnamed.openMeasureForRecovery
import unnamed.Strings
import unnamed.measureTwoPoints
import unnamed.measurePointFace
import unnamed.sampleMeasure
import unnamed.UserInfo
import unnamed.ApiClient
import unnamed.AuthActionSuspend
import unnamed.CheckoutSession
import unnamed.SendCodeCoroutine
import unnamed.StepFileUploadTask
import unnamed.SupabaseAuthLambda
import unnamed.WebBridgeTask
import unnamed.connectPaymentBackend
import android.content.Intent
import android.net.Uri

/**
 * Android 外壳:用系统 WebView 承载 assets/viewer.html。
 */
class MainActivity : BaseActivity() {

    // ── 限流 ─────────────────────────────────────────
    // 单文件上限 100 MB。
    @JvmField val maxFileBytes = 100L * 1024 * 1024

    /**
     * readStreamLimited throws FileTooLargeException with this text; it names 100MB, so keep it in
     * step with maxFileBytes.
     */
    @JvmField val sizeLimitMessage = "文件超过 100MB，当前版本先支持 100MB 以内；建议在电脑上简化后再导入"

    // ── 协程作用域 ───────────────────────────────────
    // 主线程调度器;上下文里没有 Job 时补一个根 Job。
    val scope: CoroutineScope = run {
        // Dispatchers.Main carries no Job, so a parentless Job is added. A plain Job is not a
        // SupervisorJob: an uncaught exception in any launched block cancels this Job and its
        // other children.
        val main = Dispatchers.Main
        CoroutineScope(if (main.get(Job) == null) main.plus(Job(null)) else main)
    }

    // ── 访问层 ───────────────────────────────────────
    var paymentGateway: BillingApi = MockPaymentGateway(5)
    /**
     * Both set in onCreate from the application context; recentFiles is also a TrialLicenseManager
     * and differs from trialLicenseManager only in its int argument.
     */
    lateinit var entitlementManager: EntitlementManager
    lateinit var trialLicenseManager: TrialLicenseManager
    lateinit var recentFiles: TrialLicenseManager

    // AuthManager 实例,桥回调与登录流共用。
    lateinit var authManager: AuthManager

    val signInClient: TrialLicenseManager = TrialLicenseManager(22)

    // ── 状态 ────────────────────────────────────────
    // JS 桥回调跑在非主线程,共享字段用 volatile 保证可见性。
    @JvmField @Volatile var measureHandle: Long = 0L
    @JvmField @Volatile var fileSize: Long = 0L
    /**
     * Replaced from sha256ByHash when a cached model is opened for measuring; if that map has no
     * entry for the hash, the earlier value stays.
     */
    @JvmField @Volatile var modelSha256: String? = null
    @JvmField @Volatile var modelName: String = ""
    @Volatile var modelUnit: String = "mm"
    @Volatile var unitSource: String = "default-mm"
    @JvmField @Volatile var modelBytes: Long = 0L
    @JvmField @Volatile var modelHash: String? = null
    @JvmField @Volatile var modelUrl: String? = null
    @JvmField @Volatile var recoveryPending: Boolean = false
    @JvmField @Volatile var recoveryStartedAt: Long = 0L
    @JvmField @Volatile var firstDrawAt: Long = 0L
    /**
     * Non-null only while a renderer recovery runs. nativeOnOpenMeasureForRendererRecovery returns
     * early without it. nativeOnRendererRecoveryComplete accepts only a matching token and
     * measures elapsed time from recoveryStartedAt.
     */
    @JvmField @Volatile var recoveryToken: String? = null

    /**
     * Both maps are keyed by content hash, as nativeOnOpenMeasureForCache reads them: uploadPaths
     * gives the upload copy's file path, and sha256ByHash gives the value copied into modelSha256.
     */
    @JvmField val uploadPaths = LinkedHashMap<String, String>()
    @JvmField val sha256ByHash = LinkedHashMap<String, String>()
    val sharedState = JobKeyHolder(23)

    // ── 路由 ─────────────────────────────────────────
    @JvmField val router: AssetLoader
    val filePickLauncher: ResultLauncher
    val backPressHandler: BackPressHandler

    // ── UI ──────────────────────────────────────────
    lateinit var webView: WebView
    lateinit var renderHost: FrameLayout
    lateinit var overlay: LinearLayout
    lateinit var overlayText: TextView
    lateinit var overlayButton: Button

    var resumeTask: PendingPayment? = null

    init {
        // Three prefixes, each with its own handler. They are copied into AssetPathMapping objects
        // in the same order, so AssetLoader receives /assets/, /upload/, /cache/ in that sequence.
        val routes = ArrayList<PathEntry>()
        routes.add(PathEntry("/assets/", TrialLicenseManager(this)))
        routes.add(PathEntry("/upload/", LocalPathHandler(this, 1)))
        routes.add(PathEntry("/cache/", LocalPathHandler(this, 2)))
        val mappings = ArrayList<AssetPathMapping>()
        for (route in routes) {
            mappings.add(AssetPathMapping(route.path, route.handler))
        }
        router = AssetLoader(mappings)

        // 注册文件选择结果回调;必须在进入 STARTED 之前完成。
        val contract = PickContract(22)
        val callback = PickResultCallback(this)
        val registry = resultRegistry
        // getAndIncrement returns the counter and then bumps it, so each registration gets its own
        // key; a counter at 0 gives "activity_rq#0" and leaves 1 for the next one.
        val key = "activity_rq#" + nextRequestCode.getAndIncrement()
        val containers = registry.lifecycleContainers
        val lifecycle = lifecycleTracker
        // Registering at STARTED or later throws. Construction happens before the activity starts,
        // so this check normally passes here.
        if (lifecycle.currentState >= Lifecycle.State.STARTED) {
            throw IllegalStateException(
                "LifecycleOwner " + this + " is attempting to register while current state is " + lifecycle.currentState +
                    ". LifecycleOwners must call register before they are STARTED."
            )
        }
        // A request code is drawn only when the key has none. Codes come from the
        // RandomCodeGenerator sequence until one is not already in requestCodeToKey, so no two
        // keys share a code. Both maps are then written so lookups in either direction agree. The
        // NoSuchElementException is reached only if the sequence ends.
        if (registry.keyToRequestCode[key] == null) {
            val codes = generateSequence(RandomCodeGenerator(0)).iterator()
            var code: Int
            do {
                if (!codes.hasNext()) {
                    throw NoSuchElementException("Sequence contains no element matching the predicate.")
                }
                code = codes.next()
            } while (registry.requestCodeToKey.containsKey(code))
            registry.requestCodeToKey.put(code, key)
            registry.keyToRequestCode.put(key, code)
        }
        // An existing container for the key is reused; otherwise one is made for the current
        // lifecycle. The observer is added to the lifecycle and also kept in the container, and
        // the container is stored back under the key.
        var container = containers[key]
        if (container == null) {
            container = LifecycleContainer(lifecycle)
        }
        val observer = ResultObserver(registry, key, callback, contract)
        container.lifecycle.addObserver(observer)
        container.observers.add(observer)
        containers.put(key, container)
        // The launcher uses the same registry key and contract, so nativeOpenFile's launch returns
        // its result to the PickResultCallback registered above.
        filePickLauncher = ResultLauncher(registry, key, contract, 2)
        // Created here but attached to the back dispatcher only in onCreate.
        backPressHandler = BackPressHandler(this)
    }

    // ── 打开文件 / 精确测量 / 渲染恢复 ──────────────────
    fun nativeOpenFile() {
        // STEP files have no stable MIME type, so the picker offers every document.
        filePickLauncher.launch(arrayOf("*/*"))
    }

    fun nativeOpenSampleMeasure() {
        // Runs on the main-dispatcher scope; sampleMeasure is expected to leave the main thread
        // itself for heavy work.
        scope.launch { sampleMeasure() }
    }

    /**
     * Opens the STEP source of a cached model in the engine. The source is known only while its
     * upload copy from this run is listed in uploadPaths; otherwise the page gets NO_SOURCE.
     */
    fun nativeOnOpenMeasureForCache(contentHash: String) {
        scope.launch {
            // The path is kept only if the file still exists, so an upload copy deleted since it
            // was recorded also gives NO_SOURCE.
            val path = uploadPaths[contentHash]?.takeIf { File(it).isFile }
            val result = JSONObject()
            if (path == null) {
                // "available" is sent in every branch, so the page can tell an engine that is not
                // loaded apart from a model that could not be opened.
                result.put("ready", false).put("available", MeasurementEngine.loaded).put("reason", "NO_SOURCE")
            } else {
                try {
                    // If openAsync throws, the swap is never reached and the previous handle stays
                    // in use.
                    swapMeasureHandle(MeasurementEngine.openAsync(path))
                    modelSha256 = sha256ByHash[contentHash] ?: modelSha256
                    // A zero handle from openAsync gives ready=false without a reason field; only
                    // a thrown error adds OPEN_FAILED.
                    result.put("ready", measureHandle != 0L).put("available", MeasurementEngine.loaded)
                } catch (t: Throwable) {
                    Log.d("STEPVIEW", "cache measure open failed: ${t.message}")
                    result.put("ready", false).put("available", MeasurementEngine.loaded).put("reason", "OPEN_FAILED")
                }
            }
            // Each call gets exactly one window.onMeasureReady answer, whichever branch ran.
            Strings.evaluateJs("window.onMeasureReady(", result, ");", webView, null)
        }
    }

    /** Makes [handle] the model that the measure calls use; the one it replaces is closed after. */
    suspend fun swapMeasureHandle(handle: Long) {
        // The field points at the new handle before the old one is closed, so a measure call that
        // starts meanwhile never reads a handle that is being closed.
        val previous = measureHandle
        measureHandle = handle
        // Nothing is closed when there was no model (0) or when the same handle is swapped in
        // again; for example, swapping 7 for 7 keeps 7 open.
        if (previous != 0L && previous != handle) MeasurementEngine.closeAsync(previous)
    }

    // Only valid while a renderer recovery is running: recoveryToken holds its token. The page passes
    // (name, hash, model URL), as the bridge's openMeasureForRendererRecovery names them.
    fun nativeOnOpenMeasureForRendererRecovery(fileName: String, contentHash: String, sourceUrl: String) {
        // The token is read before launching, so openMeasureForRecovery gets the token from call
        // time even if the recovery ends before the coroutine runs.
        val token = recoveryToken ?: return
        scope.launch { openMeasureForRecovery(webView, this@MainActivity, token, sourceUrl, fileName, contentHash) }
    }

    /**
     * The page reports the end of a renderer recovery as (token, {restored, status, reason}). A
     * token other than the running recovery's is ignored.
     */
    fun nativeOnRendererRecoveryComplete(token: String, resultJson: String, bridge: JsBridge) {
        if (token != recoveryToken) return
        // Clearing the token first means a repeated completion for the same token is ignored, and
        // later open-for-recovery calls return early.
        recoveryToken = null
        // Malformed JSON becomes an empty object, which reads as restored=false with reason
        // "UNKNOWN".
        val result = try { JSONObject(resultJson) } catch (e: Exception) { JSONObject() }
        // Measured on SystemClock.elapsedRealtime; a start at 10000 with a completion at 12500
        // logs elapsedMs=2500.
        val elapsedMs = android.os.SystemClock.elapsedRealtime() - recoveryStartedAt
        if (result.optBoolean("restored", false)) {
            runOnUiThread(ActivityTask(this, 1))
            Log.i("STEPVIEW", "renderer recovery stage=complete status=" + result.optString("status") + " elapsedMs=" + elapsedMs)
        } else {
            val reason = result.optString("reason", "UNKNOWN")
            // The failure dialog's message includes the page's reason code.
            runOnUiThread(ErrorDialogTask(this, "模型恢复失败（" + reason + "）。请重试，或重新选择模型文件。", true))
            Log.w("STEPVIEW", "renderer recovery stage=failed reason=" + reason + " elapsedMs=" + elapsedMs)
        }
    }

    /**
     * Engine calls and JSON parsing run on the IO dispatcher, so native work on large models does
     * not block the main thread.
     */
    suspend fun measStats(handle: Long): JSONObject =
        withContext(Dispatchers.IO) { MeasurementEngine.parseJson(MeasurementEngine.stats(handle)) }

    suspend fun measTree(handle: Long): JSONObject =
        withContext(Dispatchers.IO) { MeasurementEngine.parseJson(MeasurementEngine.tree(handle)) }

    suspend fun measProperties(handle: Long): JSONObject =
        withContext(Dispatchers.IO) { MeasurementEngine.parseJson(MeasurementEngine.properties(handle)) }

    /**
     * A null helper result becomes an empty JSONObject; callers get an object and never null.
     */
    suspend fun measPointFace(handle: Long, options: JSONObject): JSONObject =
        measurePointFace(handle, options) ?: JSONObject()

    /**
     * The int picks the mode: 0 edge-edge, 1 edge-point, 2 face-face, as these three wrappers map
     * it.
     */
    suspend fun measEdgeEdge(handle: Long, options: JSONObject): JSONObject =
        measureTwoPoints(handle, options, 0) ?: JSONObject()

    suspend fun measEdgePoint(handle: Long, options: JSONObject): JSONObject =
        measureTwoPoints(handle, options, 1) ?: JSONObject()

    suspend fun measFaceFace(handle: Long, options: JSONObject): JSONObject =
        measureTwoPoints(handle, options, 2) ?: JSONObject()

    // Pure geometry: no model handle is needed.
    suspend fun measDistance(options: JSONObject): JSONObject =
        coroutineScope { MeasurementPointsTask(0, options)(this) } as JSONObject

    suspend fun measAngle(options: JSONObject): JSONObject =
        coroutineScope { MeasurementPointsTask(1, options)(this) } as JSONObject

    suspend fun measRadius(options: JSONObject): JSONObject =
        coroutineScope { MeasurementPointsTask(2, options)(this) } as JSONObject

    /**
     * run() is cast the same way; handle must be an open model, points a flat coordinate array.
     */
    suspend fun measAttributePoints(handle: Long, points: DoubleArray, meshCount: Int): JSONObject =
        MeasurementSuspend(handle, points, meshCount).run() as JSONObject

    // Below Android 10 there is no MediaStore Downloads collection to save the evidence into.
    fun nativeOnEvidenceSaveRequiresScopedStorage() {
        showToast("导出测量证据需要 Android 10 或更高版本")
    }

    companion object {
        const val DEFAULT_FLAGS = 0

        private const val ASSET_HOST = "appassets.androidplatform.net"
        /**
         * Loaded once in onCreate. It is https, so with MIXED_CONTENT_NEVER_ALLOW the page cannot
         * pull plain-http resources.
         */
        private const val ASSET_INDEX_URL = "https://$ASSET_HOST/assets/viewer.html"

        @JvmStatic
        fun toEntitlementJson(entitlement: Entitlement): String {
            val json = JSONObject()
            json.put("plan", entitlement.plan)
            json.put("status", entitlement.status)
            json.put("isPro", entitlement.isPro)
            json.put("source", entitlement.source)
            json.put("trialEnd", entitlement.trialEnd ?: JSONObject.NULL)
            json.put("expiresAt", entitlement.expiresAt ?: JSONObject.NULL)
            return json.toString()
        }

        @JvmStatic
        fun formatSize(bytes: Long): String {
            // The threshold is 1 MiB. 1572864 bytes gives "1.5 MB", 524288 gives "512 KB", and
            // anything under 1024 gives "0 KB" because of integer division. String.format uses the
            // default locale, so the decimal separator may be a comma.
            if (bytes >= 1048576L) {
                return String.format("%.1f MB", bytes / 1024f / 1024f)
            }
            return "${bytes / 1024L} KB"
        }
    }

    /**
     * 重试连接支付后端;连上则切到 HTTP 网关并带上会话 token,否则继续使用 MOCK。
     */
    suspend fun retryPaymentBackend(): Boolean {
        // Once connected is set, no probe is made again and true is returned at once.
        if (authManager.connected) {
            return true
        }
        val gateway = BillingClient()
        // The probe runs on the IO dispatcher as the withContext block; its Boolean decides the
        // switch.
        val reachable = withContext(Dispatchers.IO, GatewayProbe(gateway, null, 0))
        if (reachable) {
            // Gateway, entitlementManager and the connected flag change together, so entitlement
            // refreshes and token calls use the same client afterwards.
            paymentGateway = gateway
            entitlementManager.gateway = gateway
            authManager.connected = true
            val token = authManager.getToken()
            // A null or empty token leaves the client without authToken, so later calls go
            // unauthenticated until rebindAccount sets one.
            if (token != null && token.length != 0) {
                gateway.authToken = token
            }
            Log.d("STEPVIEW", "payment backend connected on retry (http)")
        } else {
            Log.d("STEPVIEW", "payment backend still unreachable, staying on MOCK")
        }
        // Callers such as registration and login use this result to fail fast with a
        // server-not-connected error.
        return reachable
    }

    fun createWebView(): WebView {
        // This static setting applies to every WebView in the process, not just this one.
        WebView.setWebContentsDebuggingEnabled(false)
        return WebView(this).apply {
            settings.run {
                javaScriptEnabled = true
                domStorageEnabled = true
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
            webViewClient = RendererRecoveryClient(this@MainActivity)
            // Page scripts reach JsBridge as window.Android; the nativeOn* methods here are its
            // callbacks.
            addJavascriptInterface(JsBridge(this@MainActivity), "Android")
        }
    }

    fun getOrCreateDeviceId(): String {
        // Kept in its own private prefs file, so logout or clearing auth prefs does not change it.
        val prefs = getSharedPreferences("stepview_device", Context.MODE_PRIVATE)
        var id = prefs.getString("device_id", null)
        if (id == null) {
            val uuid = UUID.randomUUID().toString()
            // "dev-" plus the first 8 characters of a random UUID, 12 characters in all. It is
            // generated once, and apply() writes it asynchronously.
            id = "dev-" + uuid.substring(0, 8)
            prefs.edit().putString("device_id", id).apply()
        }
        return id
    }

    fun dpToPx(dp: Int): Int =
        (dp * resources.displayMetrics.density).toInt()

    fun currentEntitlement(): Entitlement {
        // Binds the current user id first, so cached() reads that account's cache.
        entitlementManager.bindAccount(authManager.getUserId())
        if (!authManager.isLoggedIn()) {
            // A signed-out user gets a local free entitlement stamped with the current time, and
            // the cache is not consulted.
            return Entitlement("free", "none", null, null, "local", System.currentTimeMillis())
        }
        val cached = entitlementManager.cached()
        if (cached.isPro) {
            return cached
        }
        // A logged-in user without Pro keeps the cached source and dates but is reported as plan
        // free, status none.
        return cached.copy(plan = "free", status = "none")
    }

    /**
     * Only builds the File; the directory is not created here.
     */
    fun stepCacheDir(): File = File(filesDir, "stepcache")

    // ── Kotlin ↔ JS 辅助 ─────────────────────────────

    fun pushEntitlement(entitlement: Entitlement) {
        // The JSON is spliced unquoted into the call, so the page receives an object literal.
        webView.evaluateJavascript("window.onEntitlement(" + toEntitlementJson(entitlement) + ");", null)
    }

    fun postImportProgress(name: String, progress: Int, stage: String, detail: String?) {
        val payload = JSONObject()
            .put("name", name)
            .put("progress", progress.coerceAtMost(100))
            .put("stage", stage)
        // With no detail, the key is left out rather than sent as null.
        if (detail != null) {
            payload.put("detail", detail)
        }
        // Posted to the UI thread, so callers on worker threads can report progress.
        runOnUiThread(UiRunnable(2, this, payload))
    }

    // 前端登录/登出后刷新显示。
    fun notifyUserChanged() {
        // userJson returns a JSON object text that is passed as the argument literal.
        webView.evaluateJavascript("window.onUserChanged(" + userJson() + ");", null)
    }

    // ── 生命周期 ──────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val root = FrameLayout(this)
        // The root FrameLayout is also kept as renderHost; the WebView fills it.
        renderHost = root
        webView = createWebView()
        root.addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(root)
        root.setOnApplyWindowInsetsListener(SafeInsetsListener())
        // Asks for an insets pass at once so SafeInsetsListener runs for the first layout.
        root.requestApplyInsets()

        // authManager must exist before entitlementManager binds an account, because bindAccount
        // reads its user id.
        authManager = AuthManager(requireNotNull(applicationContext))
        // Receives paymentGateway as it is now, normally the mock; retryPaymentBackend later
        // assigns entitlementManager.gateway directly.
        entitlementManager = EntitlementManager(requireNotNull(applicationContext), paymentGateway).apply {
            onSessionInvalid = ActivityCallback(this@MainActivity, 5)
        }
        entitlementManager.bindAccount(authManager.getUserId())

        trialLicenseManager = TrialLicenseManager(requireNotNull(applicationContext), 24)
        recentFiles = TrialLicenseManager(requireNotNull(applicationContext), 18)

        // Loaded only after every lateinit manager is assigned, so bridge callbacks from the page
        // find them set.
        webView.loadUrl(ASSET_INDEX_URL)

        // 系统返回键处理:把处理器挂到当前生命周期上,销毁时自动移除。
        val dispatcher = backDispatcherLazy.value
        val lifecycle = lifecycleTracker
        // Back handling is attached only while the activity is not destroyed.
        if (lifecycle.currentState != Lifecycle.State.DESTROYED) {
            val bridge = BackCallbackBridge(backPressHandler, this)
            val entry = BackHandlerEntry(backPressHandler, bridge)
            backPressHandler.handlers.add(entry)
            // The entry starts disabled, so back presses fall through until something enables it.
            entry.setEnabled(false)
            val hub = dispatcher.core().hub
            // A set add returning false means the entry is already registered and the stack is
            // left unchanged.
            if (hub.registered.add(entry)) {
                val stack = hub.stack
                // An owner already set means another dispatcher holds the entry; error() throws
                // IllegalStateException.
                if (entry.owner != null) {
                    error("Handler '$entry' is already registered with a dispatcher")
                    return
                }
                // addFirst puts the newest handler at the front of the stack so it is consulted
                // first; update() recomputes the stack after the change.
                stack.handlers.addFirst(entry)
                entry.owner = hub
                stack.update()
            }
            val observer = LifecycleBackObserver(entry, dispatcher, lifecycle)
            lifecycle.addObserver(observer)
            // The closeable kept on backPressHandler removes the lifecycle observer when it is
            // closed.
            val closeable = AutoCloseable { lifecycle.removeObserver(observer) }
            backPressHandler.closeables.add(closeable)
        }

        // Startup work launches last, after the views, managers and back handling exist.
        scope.launch(block = StartupTask(this, null))
    }

    override fun onResume() {
        super.onResume()

        // On every resume while resumeTask is set, a ResumeJob is launched for it; this method
        // never clears it.
        val task = resumeTask
        if (task != null) {
            scope.launch(block = ResumeJob(task, this, null, 3))
        }
    }

    /**
     * 读流到内存:超过 maxFileBytes 时抛错;每读满 256 KB 通过 onProgress 汇报 (已读, 总量)。
     * 总量未知时进度按上限计,读完后按实际字节数收尾。
     */
    @Throws(IOException::class)
    fun readStreamLimited(stream: InputStream, expectedSize: Long, onProgress: ProgressReporter): ByteArray {
        val out = ByteArrayOutputStream()
        val chunk = ByteArray(8192)
        var total = 0L
        var lastReported = 0L
        while (true) {
            val read = stream.read(chunk)
            if (read < 0) {
                break
            }
            total += read.toLong()
            // The size check comes before the write, so at most maxFileBytes bytes are buffered:
            // exactly 104857600 bytes pass, and one more throws.
            if (total > maxFileBytes) {
                throw FileTooLargeException(sizeLimitMessage)
            }
            out.write(chunk, 0, read)
            // With 8192-byte reads, the first report comes after 32 reads at 262144 bytes, then
            // roughly every 256 KB after that.
            if (total - lastReported >= 262144L) {
                onProgress.report(total, if (expectedSize > 0L) expectedSize else maxFileBytes)
                lastReported = total
            }
        }
        // An empty stream with an unknown size ends with report(0, 0).
        onProgress.report(total, if (expectedSize > 0L) expectedSize else total)
        return out.toByteArray()
    }

    fun resolveEntitlement(entitlement: Entitlement): Entitlement {
        // The trial state is refreshed before deciding, whatever branch follows.
        trialLicenseManager.refresh()
        if (authManager.isLoggedIn() && entitlement.isPro) {
            return entitlement
        }
        // Falls back to the cached value: the entitlement passed in is not used unless the user is
        // logged in and it is Pro.
        return currentEntitlement()
    }

    fun rebindAccount() {
        entitlementManager.bindAccount(authManager.getUserId())
        val gateway = paymentGateway as? BillingClient
        if (gateway != null) {
            // The token is assigned even when null, so after logout the client stops sending the
            // old token. With the mock gateway nothing is updated.
            gateway.authToken = authManager.getToken()
        }
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    // ── 账户 · 权益 · 支付 · 服务(JS 桥回调) ─────────────────
    // 均在主线程被调用;网络部分在 scope 中挂起执行,结果经 window.onXxx 回传网页。

    fun nativeOnStartTrial(bridge: JsBridge) {
        scope.launch {
            // The retry comes first, so the gateway check below can already see a BillingClient.
            retryPaymentBackend()
            val token = authManager.getToken()
            val gateway = paymentGateway as? BillingClient
            when {
                // Without a session there is no account to claim the trial for; no request is made.
                token.isNullOrEmpty() -> webView.evaluateJavascript("window.onTrialResult({ok:false,error:'SESSION_INVALID'});", null)
                gateway == null -> webView.evaluateJavascript("window.onTrialResult({ok:false,error:'NETWORK_REQUIRED'});", null)
                else -> with(WebBridgeTask()) { bridge.trial(token, gateway) }
            }
        }
    }

    fun nativeOnTokenUnlock(productId: String) {
        tokenCall("onUnlockResult", "UNLOCK_FAILED") { gateway ->
            gateway.unlockProduct(productId).map { unlock ->
                // Pro itself comes from the server's entitlement, read again after the unlock.
                val ent = entitlementManager.refresh(getOrCreateDeviceId())
                // The refreshed entitlement is pushed inside map, so the page gets onEntitlement
                // before tokenCall sends onUnlockResult.
                pushEntitlement(resolveEntitlement(ent))
                JSONObject().put("ok", true).put("balance", unlock.balance).put("plan", unlock.plan)
                    .put("expiresAt", unlock.expiresAt ?: JSONObject.NULL)
            }
        }
    }

    // Token calls need the HTTP gateway: the answer (or the failure's text) goes to window.<callback>.
    private fun tokenCall(callback: String, failure: String, call: suspend (BillingClient) -> Result<JSONObject>) {
        scope.launch {
            retryPaymentBackend()
            val gateway = paymentGateway as? BillingClient
            val payload = if (gateway == null) {
                JSONObject().put("ok", false).put("error", "NETWORK_REQUIRED")
            } else {
                // A failure with no message falls back to the caller's code; an unlock exception
                // with a null message yields "UNLOCK_FAILED".
                call(gateway).getOrElse { e -> JSONObject().put("ok", false).put("error", e.message ?: failure) }
            }
            // The payload's JSON text is spliced unquoted, so the callback receives an object.
            webView.evaluateJavascript("window.$callback($payload);", null)
        }
    }

    fun nativeOnRestore(bridge: JsBridge) {
        scope.launch {
            retryPaymentBackend()
            // A failed restore (offline, or no account) keeps the cached entitlement.
            val restored = resolveEntitlement(entitlementManager.restore(getOrCreateDeviceId()))
            pushEntitlement(restored)
            bridge.toast(if (restored.isPro) "已恢复购买" else "未找到可恢复的购买")
        }
    }

    fun nativeOnGetTokenBalance() {
        tokenCall("onTokenBalance", "BALANCE_FAILED") { gateway ->
            gateway.getTokenBalance().map { balance -> JSONObject().put("ok", true).put("balance", balance) }
        }
    }

    fun nativeOnRedeemToken(code: String) {
        tokenCall("onRedeemResult", "REDEEM_FAILED") { gateway ->
            gateway.redeemCode(code).map { r -> JSONObject().put("ok", true).put("balance", r.balance).put("value", r.value) }
        }
    }

    fun nativeOnCheckUpdate() {
        scope.launch {
            // The installed versionCode comes from the bridge's JSON and is sent as a query
            // parameter. The token may be null, in which case the request is sent without it.
            val current = JSONObject(JsBridge(this@MainActivity).getAppVersion())
            val result = ApiClient.get(
                authManager.baseUrl,
                "/api/app/version?version_code=" + current.getInt("versionCode"),
                authManager.getToken()
            )
            // Fields missing from the server reply default to false or an empty string;
            // currentVersion always comes from the installed app.
            val payload = result.fold(
                onSuccess = { json ->
                    JSONObject()
                        .put("ok", true)
                        .put("hasUpdate", json.optBoolean("has_update", false))
                        .put("versionName", json.optString("version_name", ""))
                        .put("url", json.optString("url", ""))
                        .put("currentVersion", current.getString("versionName"))
                },
                onFailure = { e -> JSONObject().put("ok", false).put("error", e.message ?: "NETWORK_ERROR") },
            )
            webView.evaluateJavascript("window.onUpdateInfo($payload);", null)
        }
    }

    // 会话失效(401)与主动退出共用:清除账号与权益缓存,网关不再带 token。
    fun nativeOnInvalidateSession() {
        // Logout comes before clear and rebind, so rebindAccount reads the post-logout user id and
        // token, and currentEntitlement builds the entitlement pushed next.
        authManager.logout()
        entitlementManager.clear()
        rebindAccount()
        pushEntitlement(currentEntitlement())
        notifyUserChanged()
    }

    fun nativeOnRefreshCapabilities() {
        scope.launch { connectPaymentBackend() }
    }

    fun nativeOnSendEmailCode(email: String) {
        // The same helper serves e-mail and phone; the trailing int selects which, 1 here and 0
        // for phone.
        scope.launch { SendCodeCoroutine(this@MainActivity, email, 1)() }
    }

    fun nativeOnLoginEmail(email: String, code: String) {
        // Login and registration share AuthActionSuspend; the first int is 0 for e-mail login and
        // 1 for phone registration.
        scope.launch { AuthActionSuspend(0, this@MainActivity, email, code).run() }
    }

    fun nativeOnSendCode(phone: String) {
        scope.launch { SendCodeCoroutine(this@MainActivity, phone, 0)() }
    }

    fun nativeOnRegister(phone: String, code: String, referral: String?) {
        scope.launch { AuthActionSuspend(1, this@MainActivity, phone, code, referral).run() }
    }

    fun nativeOnRegisterInvite(phone: String, code: String, inviteCode: String, referral: String?) {
        scope.launch {
            val result = if (retryPaymentBackend()) {
                // A blank referral is sent as null. The invite flow needs the HTTP backend, so
                // when retryPaymentBackend fails no request is made.
                authManager.registerInvite(phone, code, inviteCode, referral?.takeIf { it.isNotBlank() })
            } else {
                Result.failure(RuntimeException("服务器未连接"))
            }
            val payload = result.fold(
                onSuccess = { user ->
                    applySignIn()
                    JSONObject().put("ok", true).put("user", JSONObject().put("id", user.id).put("phone", user.phone))
                },
                onFailure = { e -> JSONObject().put("ok", false).put("error", e.message ?: "register failed") },
            )
            webView.evaluateJavascript("window.onRegisterResult($payload);", null)
        }
    }

    fun nativeOnLogin(email: String, inviteCode: String) {
        scope.launch {
            // Like registration, login tries the server only after retryPaymentBackend succeeds;
            // otherwise reportLogin gets a ready-made failure.
            reportLogin(if (retryPaymentBackend()) authManager.loginWithInvite(email, inviteCode) else Result.failure(RuntimeException("服务器未连接")))
        }
    }

    fun nativeOnPasswordLogin(account: String, password: String) {
        scope.launch {
            reportLogin(if (retryPaymentBackend()) authManager.loginWithPassword(account, password) else Result.failure(RuntimeException("服务器未连接")))
        }
    }

    private suspend fun reportLogin(result: Result<UserInfo>) {
        // Success runs applySignIn first; the user object sent to the page lists id, email, phone
        // and username.
        val payload = result.fold(
            onSuccess = { user ->
                applySignIn()
                JSONObject().put("ok", true).put(
                    "user",
                    JSONObject().put("id", user.id).put("email", user.email).put("phone", user.phone).put("username", user.username)
                )
            },
            onFailure = { e -> JSONObject().put("ok", false).put("error", e.message ?: "LOGIN_FAILED") },
        )
        webView.evaluateJavascript("window.onLoginResult($payload);", null)
    }

    // 新会话:同 e-mail 登录的收尾,先清旧权益与试用标记,再绑定账号并从服务端取权益。
    private suspend fun applySignIn() {
        // Old entitlement and trial state are cleared before binding, so nothing from a previous
        // account carries over to the new session.
        entitlementManager.clear()
        trialLicenseManager.reset()
        rebindAccount()
        val ent = entitlementManager.refresh(getOrCreateDeviceId())
        pushEntitlement(resolveEntitlement(ent))
        notifyUserChanged()
    }

    fun nativeOnSupabaseSignIn(email: String, password: String) {
        // Sign-in and sign-up share SupabaseAuthLambda; the first int is 0 for sign-in and 1 for
        // sign-up.
        scope.launch { SupabaseAuthLambda(0, this@MainActivity, email, password).invoke() }
    }

    fun nativeOnSupabaseSignUp(email: String, password: String) {
        scope.launch { SupabaseAuthLambda(1, this@MainActivity, email, password).invoke() }
    }

    fun nativeOnLogout(bridge: JsBridge) {
        // Logout is the same path as session invalidation, plus a toast.
        nativeOnInvalidateSession()
        bridge.toast("已退出登录")
    }

    fun nativeOnPurchase(productId: String, bridge: JsBridge) {
        scope.launch {
            // Retrying first lets the purchase use the HTTP gateway if the backend has just become
            // reachable.
            retryPaymentBackend()
            with(WebBridgeTask()) { bridge.purchaseProduct(productId) }
        }
    }

    fun nativeOnQueryAi(queryJson: String, bridge: JsBridge) {
        scope.launch {
            val fields = bridge.jsonObjectToMap(queryJson)
            // Query JSON that cannot be turned into a map is answered with BAD_QUERY and no
            // request.
            if (fields == null) {
                bridge.postAiQueryResult(false, "BAD_QUERY")
                return@launch
            }
            WebBridgeTask().postRequest(authManager.baseUrl, "/api/ai/query", fields, authManager.getToken(), 30_000).fold(
                onSuccess = { body ->
                    val json = body as JSONObject
                    bridge.postAiQueryResult(
                        true,
                        null,
                        json.optString("answer", ""),
                        (json.opt("confidence") as? Number)?.toDouble()
                    )
                },
                onFailure = { e -> bridge.postAiQueryResult(false, e.message ?: "AI_QUERY_FAILED") },
            )
        }
    }

    // The page's second argument is not sent: the feedback record carries the app version instead.
    fun nativeOnSubmitFeedback(text: String, screenshot: String) {
        scope.launch {
            val bridge = JsBridge(this@MainActivity)
            // The version name is read from the same app-version JSON that nativeOnCheckUpdate
            // uses.
            val version = JSONObject(bridge.getAppVersion()).getString("versionName")
            with(WebBridgeTask()) { bridge.feedback(text, version) }
        }
    }

    fun nativeOnOpenUrl(url: String, bridge: JsBridge) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            bridge.toast("无法打开链接")
        }
    }

    /** Alipay app payment (StepFileUploadTask kind 0) off the main thread; true when paid. */
    suspend fun launchAlipay(orderStr: String): Boolean = withContext(Dispatchers.IO) {
        // The payment task's result is cast to Boolean; it runs on the IO dispatcher.
        StepFileUploadTask(this@MainActivity, orderStr, null, 0).invokeSuspend(Unit) as Boolean
    }

    /**
     * The web and QR cashiers both open the URL unchanged in an outside view; only openWebPay
     * resolves it through the client first.
     */
    fun openWebCashier(url: String, order: CheckoutSession) {
        openPayPage(url, order)
    }

    fun openQrCashier(url: String, order: CheckoutSession) {
        openPayPage(url, order)
    }

    fun openWebPay(client: BillingClient, url: String, order: CheckoutSession) {
        openPayPage(client.resolveUrl(url), order)
    }

    private fun openPayPage(url: String, order: CheckoutSession) {
        // Logs only the order id before handing the URL to another app.
        Log.d("STEPVIEW", "open pay page for order ${order.orderId}")
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            showToast("无法打开支付页面")
        }
    }

    suspend fun downloadUpdate(url: String) {
        try {
            // The download view (the browser or an app for the URL) fetches the APK and offers to install it.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            // The toast appears only if startActivity did not throw.
            showToast("开始下载更新")
        } catch (e: Exception) {
            Log.d("STEPVIEW", "update download failed: ${e.message}")
            showToast("下载更新失败")
        }
    }

    // ── 用户状态 → 网页 ──────────────────────────────
    fun userJson(): String {
        val json = JSONObject()
        var user: UserInfo? = null
        val prefs: SharedPreferences = authManager.prefs
        val userId: Long? = authManager.getUserId()
        // A user is built only when a user id exists; missing prefs entries become empty strings.
        if (userId != null) {
            user = UserInfo(
                userId,
                prefs.getString("phone", null) ?: "",
                prefs.getString("username", null) ?: "",
                prefs.getString("email", "") ?: "",
            )
        }
        if (user != null) {
            val email: CharSequence = user.email
            val phone: CharSequence = user.phone
            json.put("loggedIn", true)
            json.put("id", user.id)
            json.put("phone", phone)
            json.put("username", user.username)
            json.put("email", email)
            // E-mail wins over phone: an empty email with a non-empty phone gives "phone", and
            // both empty gives "invite".
            json.put("auth", if (email.length > 0) "email" else if (phone.length > 0) "phone" else "invite")
        } else {
            json.put("loggedIn", false)
        }
        return json.toString()
    }
}
