package unnamed

/** Runs every validator on the response; a validator rejects it by throwing. */
suspend fun validateResponse(validators: List<*>, response: Any?) {
    for (validator in validators) {
        @Suppress("UNCHECKED_CAST")
        (validator as suspend (Any?) -> Unit)(response)
    }
}
