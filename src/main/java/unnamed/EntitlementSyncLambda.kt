/*
 * Runs the transform on an attempt's context and subject, then lets the attempt proceed with any
 * non-null result.
 */
package unnamed

class EntitlementSyncLambda(
    private val mode: Int,
    private val transform: suspend (Any?, Any?) -> CoroutineArgs?
) {
    public suspend fun invoke(attempt: Attempt, subject: Any?) {
        // mode 0 only handles subjects that already are CoroutineArgs
        if (mode == 0 && subject !is CoroutineArgs) {
            return
        }
        // A null result leaves the attempt untouched.
        val result = transform(attempt.context, subject) ?: return
        attempt.proceedWith(result)
    }
}
