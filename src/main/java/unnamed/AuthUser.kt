package unnamed

/**
 * A user of the e-mail/password sign-in service (its id is a string).
 */
data class AuthUser(val id: String, val email: String?)
