package unnamed

/**
 * The answer to a restore: the account's orders and the entitlement they give.
 */
data class OrdersResult(
    val orders: List<Order>,
    val entitlement: EntitlementResponse
)
