/*
 * Keeps the observers added for one key, so clearObservers can detach each one from the lifecycle
 * and then leave the list empty.
 */
package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * The lifecycle a result key is registered on, with the observers added for that key.
 */
class LifecycleContainer(val lifecycle: Lifecycle) {
    val observers = ArrayList<LifecycleEventObserver>()

    fun clearObservers() {
        for (observer in observers) {
            lifecycle.removeObserver(observer)
        }
        observers.clear()
    }
}
