/*
 * Reacts to the events of the lifecycle it observes: START and STOP switch the entry's enabled
 * flag, DESTROY asks the dispatcher to drop the entry, and other events are ignored.
 */
package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Ties a back entry to a lifecycle: enabled while started, removed when destroyed.
 */
class LifecycleBackObserver(
    val entry: BackHandlerEntry,
    val dispatcher: BackDispatcher,
    val lifecycle: Lifecycle,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> entry.setEnabled(true)
            // Stopping disables the entry without removing it, so a later ON_START turns the same
            // entry on again.
            Lifecycle.Event.ON_STOP -> entry.setEnabled(false)
            Lifecycle.Event.ON_DESTROY -> dispatcher.remove(entry)
            else -> {}
        }
    }
}
