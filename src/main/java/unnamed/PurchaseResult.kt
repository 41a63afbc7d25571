/*
 * Data class recording status, plan, order id, error and stage, plus a factory that picks the
 * status from the paid and launched flags.
 */
package unnamed

data class PurchaseResult(
    val status: PurchaseStatus,
    val plan: String,
    val orderId: String,
    val error: String?,
    val stage: PurchaseStage
)

/**
 * The outcome of an order that was created and polled: paid is PAID; an unpaid order whose payment
 * was handed to Alipay or a cashier is PENDING (it may still be paid and restored later); otherwise
 * FAILED.
 */
fun purchaseResult(paid: Boolean, plan: String, productId: String, launched: Boolean): PurchaseResult {
    /**
     * paid is checked first: paid with launched false still gives PAID, and both false give
     * FAILED.
     */
    val status = when {
        paid -> PurchaseStatus.PAID
        launched -> PurchaseStatus.PENDING
        else -> PurchaseStatus.FAILED
    }
    /**
     * The factory always sets an empty order id, a null error and the POLL_ORDER stage.
     */
    return PurchaseResult(status, plan, "", null, PurchaseStage.POLL_ORDER)
}
