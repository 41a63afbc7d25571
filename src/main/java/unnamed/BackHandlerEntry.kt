/*
 * setEnabled refreshes the owning hub's stack summary; once BackDispatcher.remove clears owner,
 * toggling an entry touches no stack.
 */
package unnamed

/**
 * One back handler as registered with a dispatcher. Only an enabled entry takes back presses.
 */
class BackHandlerEntry(val handler: BackPressHandler, val bridge: BackCallbackBridge) {
    @Volatile private var enabledState = false
    var owner: BackHandlerHub? = null

    fun isEnabled(): Boolean = enabledState

    fun setEnabled(enabled: Boolean) {
        enabledState = enabled
        owner?.stack?.update()
    }
}
