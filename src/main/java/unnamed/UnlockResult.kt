package unnamed

/**
 * The answer to a token unlock: the remaining balance and the plan it unlocked.
 */
data class UnlockResult(val balance: Int, val plan: String, val expiresAt: Long?)
