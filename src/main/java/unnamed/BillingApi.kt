/*
 * Every call suspends and yields a Result; createOrder and restore take a device id, and getOrder
 * takes an order id.
 */
package unnamed

/**
 * Payment backend as the app sees it: the HTTP client when the server answers, the offline gateway
 * otherwise.
 */
interface BillingApi {
    suspend fun createOrder(productId: String, deviceId: String, paymentSurface: String): Result<CheckoutSession>

    suspend fun getOrder(orderId: String): Result<Order>

    suspend fun getEntitlement(): Result<EntitlementResponse>

    suspend fun restore(deviceId: String): Result<OrdersResult>
}
