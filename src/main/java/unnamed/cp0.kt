package unnamed

object cp0 {
    /** Plugins whose stored session has been loaded. */
    val loaded: MutableSet<z4> = java.util.Collections.synchronizedSet(mutableSetOf())

    fun g(session: z4) {
        loaded.add(session)
    }
}
