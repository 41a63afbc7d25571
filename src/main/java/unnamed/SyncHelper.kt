package unnamed

object SyncHelper {
    /** Adds the value to the batch unless it is already marked dirty, and returns it. */
    suspend fun syncBatch(dates: ArrayList<Any?>, dirty: Set<Any?>, store: SyncStore, producer: Producer?, value: Any?): Any? {
        if (value !in dirty) dates.add(value)
        return value
    }
}
