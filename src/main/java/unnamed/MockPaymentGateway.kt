/*
 * Each BillingApi method returns at once, without network access, a Result.failure that wraps a
 * fresh IOException carrying the same offline message. No call throws, so callers see the failure
 * only by inspecting the Result.
 */
package unnamed

import java.io.IOException

/**
 * The gateway while the payment backend is unreachable. It never pays: every call fails with the
 * offline text, so a local order ends FAILED and refresh or restore keep the cached entitlement.
 */
class MockPaymentGateway(private val kind: Int) : BillingApi {

    private fun <T> offline(): Result<T> = Result.failure(IOException("服务器未连接"))

    override suspend fun createOrder(productId: String, deviceId: String, paymentSurface: String): Result<CheckoutSession> = offline()

    override suspend fun getOrder(orderId: String): Result<Order> = offline()

    override suspend fun getEntitlement(): Result<EntitlementResponse> = offline()

    override suspend fun restore(deviceId: String): Result<OrdersResult> = offline()
}
