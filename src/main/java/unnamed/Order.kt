package unnamed

/**
 * An order as the server reports it; status "paid" means paid. Times are epoch seconds.
 */
data class Order(
    val orderId: String,
    val status: String,
    val plan: String,
    val trialEnd: Long?,
    val expiresAt: Long?
)
