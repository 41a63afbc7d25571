/*
 * Registry-side lifecycle observer: it publishes itself in keyToCallback on START, withdraws on
 * STOP and unregisters the key on DESTROY. A result stored in pendingResult while no callback was
 * bound is delivered on the next START.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Binds a result key's callback while its lifecycle is started. On START a result that came in
 * meanwhile is delivered; on STOP the callback is unbound; on DESTROY the key is unregistered.
 */
class ResultObserver(
    val registry: ResultRegistry,
    val key: String,
    val callback: ResultCallback<Uri?>,
    val contract: PickContract,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> {
                registry.keyToCallback[key] = this
                val pending = registry.pendingResult.getBundle(key)
                if (pending != null) {
                    // The pending bundle and the launched mark are cleared before the callback
                    // runs, so a throwing callback does not get the same result again on the next
                    // START.
                    registry.pendingResult.remove(key)
                    registry.launchedKeys.remove(key)
                    @Suppress("DEPRECATION")
                    val data = pending.getParcelable<Intent>(ResultRegistry.RESULT_DATA)
                    // parseResult turns any non-OK code, or missing data, into null, which
                    // PickResultCallback treats as no pick.
                    callback.onActivityResult(contract.parseResult(pending.getInt(ResultRegistry.RESULT_CODE), data))
                }
            }
            Lifecycle.Event.ON_STOP -> registry.keyToCallback.remove(key)
            Lifecycle.Event.ON_DESTROY -> registry.unregister(key)
            else -> {}
        }
    }
}
