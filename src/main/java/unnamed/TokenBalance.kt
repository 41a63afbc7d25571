package unnamed

/**
 * Token balance after a redeem, and the value the redeemed code added.
 */
data class TokenBalance(val balance: Int, val value: Int)
