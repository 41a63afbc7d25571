/*
 * Singleton exposing one shared LogLevel default, INFO, the middle one of the three levels.
 */
package unnamed

object LogDefaults {
    /** The lowest level logged when a logger sets none. */
    val level = LogLevel.INFO
}
