/*
 * wrapCause returns null for a normal close; otherwise it returns wrap applied to the cause.
 */
package unnamed

/** The token a channel is closed with; the cause is null for a normal end. */
class ClosedToken(val cause: Throwable?) {
    fun wrapCause(wrap: (Throwable) -> Throwable): Throwable? = cause?.let(wrap)
}
