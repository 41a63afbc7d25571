/*
 * A failed order lookup and an order that is not paid end the same way, with a debug log and no
 * call to the page; the order is read through the task's own client.
 */
package unnamed

import android.util.Log
import com.priravia.MainActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Run on resume for an order whose payment was handed to Alipay or a cashier: once the order is
 * paid, the entitlement is refreshed and pushed and the page gets its purchase result.
 */
class ResumeJob(
    private val task: PendingPayment,
    private val activity: MainActivity,
    private val completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Checked once per hand-off; a payment that completes later is picked up by restore.
        if (activity.resumeTask === task) {
            activity.resumeTask = null
        }
        val order = task.client.getOrder(task.orderId).getOrNull()
        if (order == null || order.status != "paid") {
            Log.d("STEPVIEW", "pending order ${task.orderId} not paid on resume")
            return
        }
        val ent = activity.entitlementManager.refresh(activity.getOrCreateDeviceId())
        // Pushed before onPurchaseResult, so the page already holds the new entitlement when it is
        // told of the purchase.
        activity.pushEntitlement(activity.resolveEntitlement(ent))
        val payload = JSONObject()
            .put("ok", true)
            .put("plan", order.plan)
            .put("product_id", task.productId)
        activity.webView.evaluateJavascript("window.onPurchaseResult($payload);", null)
    }
}
