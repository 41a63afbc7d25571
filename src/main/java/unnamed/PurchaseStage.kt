package unnamed

/**
 * Where a purchase ended: creating the order, or polling it afterwards.
 */
enum class PurchaseStage { CREATE_ORDER, POLL_ORDER }
