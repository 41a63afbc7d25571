/*
 * Runs one batch sync by handing the held dates, dirty set and store, plus the given producer and
 * value, to SyncHelper.syncBatch.
 */
package unnamed

class BatchSyncCoroutine(
    val store: SyncStore,
    val dates: ArrayList<Any?>,
    val dirty: Set<Any?>
) {
    suspend operator fun invoke(
        scope: CoroutineScopeWrapper,
        producer: Producer?,
        value: Any?,
        event: SyncEvent
    ): Any? {
        return SyncHelper.syncBatch(dates, dirty, store, producer, value)
    }
}
