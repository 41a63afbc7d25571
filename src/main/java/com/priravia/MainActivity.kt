package com.priravia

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
import java.util.LinkedHashSet
import java.util.UUID
import org.json.JSONObject
import unnamed.ActivityCallback
import unnamed.ActivityCoroutineScope
import unnamed.AssetLoader
import unnamed.AssetPathMapping
import unnamed.AuthManager
import unnamed.BackCallbackBridge
import unnamed.BackDispatcher
import unnamed.BackHandlerEntry
import unnamed.BackHandlerStack
import unnamed.BackPressHandler
import unnamed.BaseActivity
import unnamed.CoroutineBuilders
import unnamed.Entitlement
import unnamed.EntitlementManager
import unnamed.Failures
import unnamed.FileTooLargeException
import unnamed.GatewayProbe
import unnamed.GeneratedSequence
import unnamed.HttpPaymentGateway
import unnamed.IntRanges
import unnamed.IoDispatcher
import unnamed.JobKeyHolder
import unnamed.JsBridge
import unnamed.LifecycleBackObserver
import unnamed.LifecycleContainer
import unnamed.LifecycleState
import unnamed.LocalPathHandler
import unnamed.MockPaymentGateway
import unnamed.PathEntry
import unnamed.PaymentGateway
import unnamed.PendingAction
import unnamed.PickContract
import unnamed.PickResultCallback
import unnamed.ProgressReporter
import unnamed.RandomCodeGenerator
import unnamed.RendererRecoveryClient
import unnamed.ResultLauncher
import unnamed.ResultObserver
import unnamed.ResumeJob
import unnamed.RootJob
import unnamed.SafeInsetsListener
import unnamed.SequenceBuilders
import unnamed.StartupTask
import unnamed.TrialLicenseManager
import unnamed.UiDispatcherLoader
import unnamed.UiRunnable
import unnamed.UserInfo

/**
 * Android 外壳:用系统 WebView 承载 assets/viewer.html。
 */
class MainActivity : BaseActivity() {

    // ── 限流 ─────────────────────────────────────────
    // 单文件上限 100 MB。
    val maxFileBytes = 100L * 1024 * 1024

    /**
     * This text states the limit itself, so it must change together with maxFileBytes.
     */
    val sizeLimitMessage = "文件超过 100MB，当前版本先支持 100MB 以内；建议在电脑上简化后再导入"

    // ── 协程作用域 ───────────────────────────────────
    // 主线程调度器;上下文里没有 Job 时补一个根 Job。
    val scope: ActivityCoroutineScope = run {
        val main = UiDispatcherLoader.dispatcher
        // A root Job is added only when the main dispatcher context has none, so the scope always
        // has a Job to cancel.
        ActivityCoroutineScope(if (main.get(JobKeyHolder.key) == null) main.plus(RootJob(null)) else main)
    }

    // ── 访问层 ───────────────────────────────────────
    var paymentGateway: PaymentGateway = MockPaymentGateway(5)
    lateinit var entitlementManager: EntitlementManager
    lateinit var trialLicenseManager: TrialLicenseManager
    lateinit var syncManager: TrialLicenseManager

    // AuthManager 实例,桥回调与登录流共用。
    lateinit var authManager: AuthManager

    val fileStore: TrialLicenseManager = TrialLicenseManager(22)

    // ── 状态 ────────────────────────────────────────
    // JS 桥回调跑在非主线程,共享字段用 volatile 保证可见性。
    @Volatile var lastSyncTime: Long = 0L
    @Volatile var lastUpdateTime: Long = 0L
    @Volatile var pendingToken: String? = null
    @Volatile var sessionToken: String = ""
    @Volatile var modeTag: String = "mm"
    @Volatile var defaultModeTag: String = "default-mm"
    @Volatile var cacheExpiry: Long = 0L
    @Volatile var lastPlan: String? = null
    @Volatile var lastStatus: String? = null
    @Volatile var connectedFlag: Boolean = false
    @Volatile var lastCheckTime: Long = 0L
    @Volatile var retryDeadline: Long = 0L
    @Volatile var lastUserId: String? = null

    val uploadEntries = LinkedHashMap<String, Any>()
    val cacheEntries = LinkedHashMap<String, Any>()
    val sharedState = JobKeyHolder(23)

    // ── 路由 ─────────────────────────────────────────
    val modelViewer: AssetLoader
    val filePickLauncher: ResultLauncher
    val backPressHandler: BackPressHandler

    // ── UI ──────────────────────────────────────────
    lateinit var webView: WebView
    lateinit var renderHost: FrameLayout
    lateinit var overlay: LinearLayout
    lateinit var overlayText: TextView
    lateinit var overlayButton: Button

    var resumeTask: PendingAction? = null

    init {
        val routes = ArrayList<PathEntry>()
        routes.add(PathEntry("/assets/", TrialLicenseManager(this)))
        routes.add(PathEntry("/upload/", LocalPathHandler(this, 1)))
        routes.add(PathEntry("/cache/", LocalPathHandler(this, 2)))
        val mappings = ArrayList<AssetPathMapping>()
        for (route in routes) {
            mappings.add(AssetPathMapping(route.path, route.handler))
        }
        modelViewer = AssetLoader(mappings)

        // 注册文件选择结果回调;必须在进入 STARTED 之前完成。
        val contract = PickContract(22)
        val callback = PickResultCallback(this)
        val registry = resultRegistry
        val key = "activity_rq#" + nextRequestCode.getAndIncrement()
        val containers = registry.lifecycleContainers
        val lifecycle = lifecycleTracker
        // A registration made at STARTED or later would miss its result, so it is refused. In init
        // the activity has not started yet.
        if (lifecycle.state >= LifecycleState.STARTED) {
            throw IllegalStateException(
                "LifecycleOwner " + this + " is attempting to register while current state is " + lifecycle.state +
                    ". LifecycleOwners must call register before they are STARTED."
            )
        }
        // A request code is assigned only when this key has none. Random codes are drawn until one
        // is free, so no two keys share a code.
        if (registry.keyToRequestCode[key] as Int? == null) {
            val codes = (SequenceBuilders.generate(RandomCodeGenerator(0)) as GeneratedSequence).iterator()
            var code: Number
            do {
                if (!codes.hasNext()) {
                    throw NoSuchElementException("Sequence contains no element matching the predicate.")
                }
                code = codes.next() as Number
            } while (registry.requestCodeToKey.containsKey(code.toInt()))
            registry.requestCodeToKey.put(code.toInt(), key)
            registry.keyToRequestCode.put(key, code.toInt())
        }
        // An existing container for the key is reused, so its earlier observers are kept along
        // with the new one.
        var container = containers[key] as LifecycleContainer?
        if (container == null) {
            container = LifecycleContainer(lifecycle)
        }
        val observer = ResultObserver(registry, key, callback, contract)
        container.lifecycle.addObserver(observer)
        container.observers.add(observer)
        containers.put(key, container)
        filePickLauncher = ResultLauncher(registry, key, contract, 2)
        backPressHandler = BackPressHandler(this)
    }

    companion object {
        const val DEFAULT_FLAGS = 0

        private const val UNMANAGED_DATA_ROOT = "appassets.androidplatform.net"
        /**
         * The path starts with /assets/, so it is served by the first route built in init.
         */
        private const val ASSET_INDEX_URL = "https://$UNMANAGED_DATA_ROOT/assets/viewer.html"

        @JvmStatic
        fun toEntitlementJson(entitlement: Entitlement): String {
            val json = JSONObject()
            json.put("plan", entitlement.plan)
            json.put("status", entitlement.status)
            json.put("isPro", entitlement.isPro)
            json.put("source", entitlement.source)
            // A missing value is written as JSON null rather than dropped, so the page always
            // receives the key.
            json.put("trialEnd", entitlement.trialEnd ?: JSONObject.NULL)
            json.put("expiresAt", entitlement.expiresAt ?: JSONObject.NULL)
            return json.toString()
        }

        @JvmStatic
        fun formatSize(bytes: Long): String {
            // 1048576 is 1 MB. For example, 1572864 bytes gives "1.5 MB". Smaller values use
            // integer division, so 1023 bytes gives "0 KB".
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
        // Once connected, the probe is skipped and the current gateway is kept.
        if (authManager.backendConnected) {
            return true
        }
        val gateway = HttpPaymentGateway()
        // The probe runs on the IO dispatcher, so the main thread does not wait on the network.
        val reachable = CoroutineBuilders.withContext(IoDispatcher.instance, GatewayProbe(gateway, null, 0)) as Boolean
        if (reachable) {
            paymentGateway = gateway
            entitlementManager.setGateway(gateway)
            authManager.backendConnected = true
            val token = authManager.getToken()
            // A null or empty token is not set, so the gateway keeps its own default.
            if (token != null && token.length != 0) {
                gateway.authToken = token
            }
            Log.d("STEPVIEW", "payment backend connected on retry (http)")
        } else {
            Log.d("STEPVIEW", "payment backend still unreachable, staying on MOCK")
        }
        return reachable
    }

    fun createWebView(): WebView {
        WebView.setWebContentsDebuggingEnabled(false)
        return WebView(this).apply {
            settings.run {
                javaScriptEnabled = true
                domStorageEnabled = true
                // An https page may never load http subresources.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
            webViewClient = RendererRecoveryClient(this@MainActivity)
            addJavascriptInterface(JsBridge(this@MainActivity), "Android")
        }
    }

    fun getOrCreateDeviceId(): String {
        val prefs = getSharedPreferences("stepview_device", 0)
        var id = prefs.getString("device_id", null)
        if (id == null) {
            val uuid = UUID.randomUUID().toString()
            // The id is "dev-" plus the first 8 characters of a random UUID. It is saved once and
            // reused on later calls.
            id = "dev-" + uuid.substring(0, 8)
            prefs.edit().putString("device_id", id).apply()
        }
        return id
    }

    fun dpToPx(dp: Int): Int =
        (dp * resources.displayMetrics.density).toInt()

    fun currentEntitlement(): Entitlement {
        entitlementManager.bindAccount(authManager.getUserId())
        if (!authManager.isLoggedIn()) {
            // A signed-out user always gets a local free entitlement with no trial or expiry,
            // whatever is cached.
            return Entitlement("free", "none", null, null, "local", System.currentTimeMillis())
        }
        val cached = entitlementManager.cached()
        if (cached.isPro) {
            return cached
        }
        // A logged-in user without Pro keeps the cached fields, but plan and status are forced to
        // free/none.
        return cached.copy(plan = "free", status = "none")
    }

    fun stepCacheDir(): File = File(filesDir, "stepcache")

    // ── Kotlin ↔ JS 辅助 ─────────────────────────────

    fun pushEntitlement(entitlement: Entitlement) {
        webView.evaluateJavascript("window.onEntitlement(" + toEntitlementJson(entitlement) + ");", null)
    }

    fun postImportProgress(name: String, progress: Int, stage: String, detail: String?) {
        val payload = JSONObject()
            .put("name", name)
            .put("progress", IntRanges.coerceAtMost(progress, 100))
            .put("stage", stage)
        if (detail != null) {
            payload.put("detail", detail)
        }
        // Posted to the main thread because callers, such as JS bridge callbacks, may run off it.
        runOnUiThread(UiRunnable(2, this, payload))
    }

    // 前端登录/登出后刷新显示。
    fun notifyUserChanged() {
        webView.evaluateJavascript("window.onUserChanged(" + userJson() + ");", null)
    }

    // ── 生命周期 ──────────────────────────────────────
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        val root = FrameLayout(this)
        renderHost = root
        webView = createWebView()
        root.addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(root)
        root.setOnApplyWindowInsetsListener(SafeInsetsListener())
        // Asks for insets right away, so the listener runs without waiting for the next layout
        // change.
        root.requestApplyInsets()

        authManager = AuthManager(requireNotNull(applicationContext))
        entitlementManager = EntitlementManager(requireNotNull(applicationContext), paymentGateway).apply {
            setOnSessionInvalid(ActivityCallback(this@MainActivity, 5))
        }
        entitlementManager.bindAccount(authManager.getUserId())

        trialLicenseManager = TrialLicenseManager(requireNotNull(applicationContext), 24)
        syncManager = TrialLicenseManager(requireNotNull(applicationContext), 18)

        // The "Android" interface is added in createWebView before this load, so the page's
        // scripts can reach it from the start.
        webView.loadUrl(ASSET_INDEX_URL)

        // 系统返回键处理:把处理器挂到当前生命周期上,销毁时自动移除。
        val dispatcher = backDispatcherLazy.value as BackDispatcher
        val lifecycle = lifecycleTracker
        // No back handler is registered on a destroyed activity.
        if (lifecycle.state != LifecycleState.DESTROYED) {
            val bridge = BackCallbackBridge(backPressHandler, this)
            val entry = BackHandlerEntry(backPressHandler, bridge)
            backPressHandler.handlers.add(entry)
            // The entry starts disabled, so back presses skip it until something enables it.
            entry.setEnabled(false)
            val hub = dispatcher.core().hub
            @Suppress("UNCHECKED_CAST")
            if ((hub.registered as LinkedHashSet<Any>).add(entry)) {
                val stack = hub.stack as BackHandlerStack
                if (entry.owner != null) {
                    Failures.illegalState("Handler '", entry, "' is already registered with a dispatcher")
                    return
                }
                // Added at the front, so the newest handler is checked before older ones.
                stack.handlers.addFirst(entry)
                entry.owner = hub
                stack.update()
            }
            val observer = LifecycleBackObserver(entry, dispatcher, lifecycle)
            lifecycle.addObserver(observer)
            // Kept in closeables so the lifecycle observer can be removed together with the
            // handler.
            val closeable = AutoCloseable { lifecycle.removeObserver(observer) }
            backPressHandler.closeables.add(closeable)
        }

        CoroutineBuilders.launch(scope, null, StartupTask(this, null), 3)
    }

    override fun onResume() {
        super.onResume()

        val task = resumeTask
        if (task != null) {
            CoroutineBuilders.launch(scope, null, ResumeJob(task, this, null, 3), 3)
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
            // Checked before the write, so the buffer never holds more than maxFileBytes; a stream
            // of exactly 100 MB passes, and one byte more throws.
            if (total > maxFileBytes) {
                throw FileTooLargeException(sizeLimitMessage)
            }
            out.write(chunk, 0, read)
            // Reports once at least 262144 bytes (256 KB) have been read since the last report;
            // with full 8192-byte reads that is every 32 reads.
            if (total - lastReported >= 262144L) {
                // With no known size, the reported total is the 100 MB cap, so 50 MB read shows as
                // half done.
                onProgress.report(total, if (expectedSize > 0L) expectedSize else maxFileBytes)
                lastReported = total
            }
        }
        // The final report uses the bytes actually read as the total when the size is unknown, so
        // progress ends at 100%; an empty stream reports (0, 0).
        onProgress.report(total, if (expectedSize > 0L) expectedSize else total)
        return out.toByteArray()
    }

    fun resolveEntitlement(entitlement: Entitlement): Entitlement {
        // The trial state is refreshed first. The given entitlement is used only when the user is
        // logged in and it is Pro.
        trialLicenseManager.refresh()
        if (authManager.isLoggedIn() && entitlement.isPro) {
            return entitlement
        }
        return currentEntitlement()
    }

    fun rebindAccount() {
        entitlementManager.bindAccount(authManager.getUserId())
        val gateway = paymentGateway as? HttpPaymentGateway
        if (gateway != null) {
            // Unlike the retry path, this assigns the token even when it is null, replacing any
            // earlier one.
            gateway.authToken = authManager.getToken()
        }
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    // ── 用户状态 → 网页 ──────────────────────────────
    fun userJson(): String {
        val json = JSONObject()
        var user: UserInfo? = null
        val prefs: SharedPreferences = authManager.prefs
        val userId: Long? = authManager.getUserId()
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
            // Email takes priority over phone. With neither, the account is reported as "invite".
            // Missing prefs have already become empty strings.
            json.put("auth", if (email.length > 0) "email" else if (phone.length > 0) "phone" else "invite")
        } else {
            json.put("loggedIn", false)
        }
        return json.toString()
    }
}
