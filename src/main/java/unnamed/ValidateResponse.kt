/*
 * Suspending top-level function taking a list of validators and a response.
 */
package unnamed

suspend fun validateResponse(validators: List<*>, response: Any?) {
}
