/*
 * ResultLauncher calls createIntent to start the picker, and ResultObserver passes the stored
 * result code and Intent to parseResult.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * The document picker: an openable file of the given MIME types; the result is the picked Uri, or
 * null when nothing was picked.
 */
class PickContract(val kind: Int) {
    // input: the MIME types to offer.
    fun createIntent(context: Context, input: Array<String>): Intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_MIME_TYPES, input)
            .setType("*/*")

    /**
     * Any code other than RESULT_OK gives null, cancellation included, and so does RESULT_OK with
     * a null Intent or an Intent without data.
     */
    fun parseResult(resultCode: Int, data: Intent?): Uri? =
        if (resultCode == Activity.RESULT_OK) data?.data else null
}
