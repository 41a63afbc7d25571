/*
 * Fun interface, so PickResultCallback or a lambda can receive the result.
 */
package unnamed

/**
 * Receives the parsed result of an activity launched through a ResultLauncher.
 */
fun interface ResultCallback<O> {
    fun onActivityResult(result: O)
}
