/*
 * launch looks up the key's request code, marks the key as launched and starts the picker through
 * the registry's activity.
 */
package unnamed

/**
 * Starts the contract's activity for the request code bound to key; the result comes back through
 * the registry.
 */
class ResultLauncher(val registry: ResultRegistry, val key: String, val contract: PickContract, val kind: Int) {
    fun launch(input: Array<String>) {
        // An unregistered key throws IllegalStateException from error() before anything is marked.
        val requestCode = registry.keyToRequestCode[key]
            ?: error("Attempting to launch an unregistered ResultLauncher with contract $contract and input ${input.contentToString()}.")
        // The mark is undone if startActivityForResult throws, so a failed start leaves no
        // launched entry behind.
        registry.launchedKeys.add(key)
        try {
            registry.activity.startActivityForResult(contract.createIntent(registry.activity, input), requestCode)
        } catch (e: Exception) {
            registry.launchedKeys.remove(key)
            throw e
        }
    }
}
