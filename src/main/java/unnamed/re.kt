package unnamed

/** The token a channel is closed with; the cause is null for a normal end. */
class re(val cause: Throwable?) {
    fun a(wrap: (Throwable) -> Throwable): Throwable? = cause?.let(wrap)
}
