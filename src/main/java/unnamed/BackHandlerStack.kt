/*
 * update must run after an entry's flag changes or an entry is removed, or enabled goes stale.
 */
package unnamed

/**
 * The registered back entries, newest first.
 */
class BackHandlerStack {
    val handlers = ArrayDeque<BackHandlerEntry>()

    // True while at least one entry would take a back press.
    @Volatile var enabled = false

    fun update() {
        enabled = handlers.any { it.isEnabled() }
    }
}
