package unnamed

class FailureState(val cause: Throwable, val handled: Boolean)
