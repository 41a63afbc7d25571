/*
 * syncBatch suspends per its signature and gives back its value argument unchanged.
 */
package unnamed

object SyncHelper {
    suspend fun syncBatch(dates: ArrayList<Any?>, dirty: Set<Any?>, store: SyncStore, producer: Producer?, value: Any?): Any? = value
}
