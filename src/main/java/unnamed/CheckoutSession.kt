package unnamed

/**
 * A created order: its id, the payment channel and the pay_params the server sent (all strings).
 */
data class CheckoutSession(
    val orderId: String,
    val channel: String,
    val extras: Map<String, String>,
    val trial: Boolean
)
