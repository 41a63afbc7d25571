/*
 * Owns one BackHandlerHub. onBackPressed gives a press only to the frontmost enabled entry in the
 * stack, and remove undoes a registration in the hub, in the stack and in the handler's own list.
 */
package unnamed

/**
 * Sends a back press to the newest enabled handler; with none enabled, fallback runs.
 */
class BackDispatcher(val fallback: Runnable) {
    val hub = BackHandlerHub()

    fun core(): BackDispatcher = this

    fun onBackPressed() {
        val entry = hub.stack.handlers.firstOrNull { it.isEnabled() }
        if (entry != null) {
            entry.bridge.onBackPressed()
            return
        }
        fallback.run()
    }

    // Takes the entry off this dispatcher and closes what was kept with its handler.
    fun remove(entry: BackHandlerEntry) {
        hub.registered.remove(entry)
        hub.stack.handlers.remove(entry)
        entry.owner = null
        hub.stack.update()
        entry.handler.handlers.remove(entry)
        // This closes every closeable the handler holds, including those kept for its other
        // entries.
        for (closeable in entry.handler.closeables) {
            closeable.close()
        }
        entry.handler.closeables.clear()
    }
}
