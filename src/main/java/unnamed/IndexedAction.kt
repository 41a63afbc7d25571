package unnamed

import kotlinx.coroutines.DisposableHandle

/** On completion: removes the registration held in target. */
class IndexedAction(val kind: Int, val target: Any) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        (target as? DisposableHandle)?.dispose()
    }
}
