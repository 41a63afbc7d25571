/*
 * Bridges SessionInvalidListener to the activity: get hands the sign-out to runOnUiThread and
 * returns Unit without waiting for it to run.
 */
package unnamed

import com.priravia.MainActivity

/**
 * Kind 5: the backend refused the session (401), so the app signs out on the UI thread.
 */
class ActivityCallback(private val activity: MainActivity, private val kind: Int) : SessionInvalidListener {
    override fun get(): Any? {
        activity.runOnUiThread { activity.nativeOnInvalidateSession() }
        return Unit
    }
}
