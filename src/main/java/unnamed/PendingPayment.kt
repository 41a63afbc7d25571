package unnamed

/**
 * An order whose payment was handed to Alipay or a cashier; it is checked again when the activity
 * resumes.
 */
class PendingPayment(val client: BillingClient, val orderId: String, val productId: String)
