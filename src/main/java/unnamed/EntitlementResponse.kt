package unnamed

/**
 * The server's entitlement; trialEnd, expiresAt and serverTime are epoch seconds. trialDays is set
 * only by a trial start.
 */
data class EntitlementResponse(
    val plan: String,
    val trialEnd: Long?,
    val expiresAt: Long?,
    val serverTime: Long?,
    val trialDays: Int? = null
)
