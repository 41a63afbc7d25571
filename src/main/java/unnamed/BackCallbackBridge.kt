/*
 * Forwards each back press straight to the handler; the activity field is not used here.
 */
package unnamed

import android.app.Activity

/**
 * Hands a back event from the dispatcher to the handler.
 */
class BackCallbackBridge(val handler: BackPressHandler, val activity: Activity) {
    fun onBackPressed() {
        handler.handleOnBackPressed()
    }
}
