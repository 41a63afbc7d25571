/*
 * Holds a plan record and derives pro access from whether that plan's end time is still ahead of
 * now.
 */
package unnamed

public data class Entitlement(
    val plan: String,
    val status: String,
    val trialEnd: Long?,
    val expiresAt: Long?,
    val source: String,
    val lastChecked: Long
) {
    public val isPro: Boolean get() {
        if (plan == "pro") {
            val nowSec: Long = System.currentTimeMillis() / 1000
            // Times compare in epoch seconds; a null end becomes 0 and so never grants access.
            return (expiresAt ?: 0L) > nowSec
        }
        if (plan == "trial") {
            val nowSec = System.currentTimeMillis() / 1000
            return (trialEnd ?: 0L) > nowSec
        }
        return false
    }
}
