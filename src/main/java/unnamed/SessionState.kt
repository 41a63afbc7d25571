package unnamed

import kotlin.time.ExperimentalTime
import kotlin.time.Instant

/** A session: lifetime in seconds and the moment it expires. */
@OptIn(ExperimentalTime::class)
class SessionState(val expiresIn: Long, val expiresAt: Instant)
