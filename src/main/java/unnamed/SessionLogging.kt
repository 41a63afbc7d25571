/*
 * Single shared logger that writes to the platform log under the tag Auth, as debug, info or
 * error, passing any throwable along with the message.
 */
package unnamed

import android.util.Log

object SessionLogging {
    val logger = Logger()

    class Logger {
        /** The lowest level logged; null means LogDefaults.level. */
        var level: LogLevel? = null

        fun log(level: LogLevel, error: Throwable?, message: String) {
            when (level) {
                LogLevel.DEBUG -> Log.d("Auth", message, error)
                LogLevel.INFO -> Log.i("Auth", message, error)
                LogLevel.ERROR -> Log.e("Auth", message, error)
            }
        }
    }
}
