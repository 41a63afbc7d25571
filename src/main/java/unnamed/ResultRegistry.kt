/*
 * Two mirrored maps link string keys to integer request codes, beside maps of bound callbacks and
 * lifecycle containers, a list of keys with a launch in flight, and a bundle of held results.
 * dispatchResult takes each incoming result and unregister tears a key down, and both read and
 * write the same maps.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Binds result keys to request codes and hands each activity result to the callback registered
 * under its key. A result that arrives while no callback is bound waits in pendingResult.
 */
class ResultRegistry(@JvmField val activity: Activity) {
    @JvmField val keyToRequestCode = LinkedHashMap<String, Int>()
    @JvmField val requestCodeToKey = LinkedHashMap<Int, String>()
    @JvmField val lifecycleContainers = LinkedHashMap<String, LifecycleContainer>()
    @JvmField val keyToCallback = LinkedHashMap<String, ResultObserver>()
    @JvmField val launchedKeys = ArrayList<String>()
    @JvmField val pendingResult = Bundle()

    fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // An unknown request code returns false and changes nothing.
        val key = requestCodeToKey[requestCode] ?: return false
        val bound = keyToCallback[key]
        // Both tests are needed: with a callback bound but no launch recorded for the key, the
        // result is held below instead of delivered.
        if (bound != null && launchedKeys.contains(key)) {
            // Removed before delivery, so a second result for the same code finds no launch and is
            // held rather than delivered twice.
            launchedKeys.remove(key)
            bound.callback.onActivityResult(bound.contract.parseResult(resultCode, data))
        } else {
            // Kept until the observer for this key is started again.
            val result = Bundle()
            result.putInt(RESULT_CODE, resultCode)
            result.putParcelable(RESULT_DATA, data)
            // One held result per key, so a later one replaces an earlier one still waiting.
            pendingResult.putBundle(key, result)
        }
        return true
    }

    fun unregister(key: String) {
        // A launched key keeps its request code, so a result still on its way can find it.
        if (!launchedKeys.contains(key)) {
            val code = keyToRequestCode.remove(key)
            if (code != null) {
                requestCodeToKey.remove(code)
            }
        }
        keyToCallback.remove(key)
        pendingResult.remove(key)
        lifecycleContainers.remove(key)?.clearObservers()
    }

    companion object {
        const val RESULT_CODE = "resultCode"
        const val RESULT_DATA = "data"
    }
}
